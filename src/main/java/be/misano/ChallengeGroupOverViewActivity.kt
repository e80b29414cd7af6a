/*
 * Shows one challenge group (title, intro text, cover and background images, and the list of its
 * challenges) and, while the group is not active, lets the user buy it through the Play Billing
 * Library. onCreate only binds the views and sets up the list. onStart loads the group and uses
 * local image files if the group is active or server images if not. For an inactive group it
 * starts the chain setUpBillingClient → startConnection → queryAvaliableProducts → updateUI, which
 * stores the product in iapItem and reveals the buy button. buy asks the server whether the group
 * is already owned before launching the purchase flow. Results arrive through
 * purchaseUpdateListener, which consumes each purchase and has the server validate it. Most
 * methods read group with !!, so onStart must have set it first.
 */
package be.misano

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser
import be.misano.infrastructure.RecyclerViewChallengeGroup
import be.misano.infrastructure.ResultCode

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.squareup.picasso.Picasso

import java.io.File

class ChallengeGroupOverViewActivity : AppCompatActivity() {

    /**
     * The view fields are bound once in onCreate and stay nullable, which is why later code checks
     * or force-unwraps them.
     */
    private var backgroundImage: ImageView? = null
    private var txtTitle: TextView? = null
    private var txtIntro: TextView? = null
    private var mLinearLayoutManager: LinearLayoutManager? = null
    var mRecyclerView: RecyclerView? = null
    /**
     * Null until onStart loads it; replaced by the result of Helper.setNewActivatedChallenge after
     * a successful activation, and read again with !! in later steps.
     */
    private var group: ChallengeGroup? = null
    /**
     * Loaded in onCreate and read with !! in onStart, so missing user data makes onStart throw.
     */
    private var user: MobileUser? = null
    private var actionMenu: LinearLayout? = null
    private var btnBuy: Button? = null
    private var challengeCover: ImageView? = null
    /**
     * Holds the product details from the last successful product query; buy checks it, and while
     * it is null buy falls through to noSKUMessage instead of opening the purchase flow.
     */
    private var iapItem:SkuDetails? = null
    /**
     * Built only when onStart finds an inactive group, and rebuilt by each such onStart.
     */
    private var billingClient: BillingClient? = null


    /**
     * Receives the outcome of the purchase flow launched in buy. Only an OK code with a non-null
     * list leads anywhere: each purchase is consumed and validated. Cancelled, already-owned and
     * other codes reach empty branches, so nothing is shown to the user.
     */
    private val purchaseUpdateListener: PurchasesUpdatedListener = object: PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
            Log.v("TAG_INAPP", "billingResult responseCode : ${billingResult.responseCode}")

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                purchases.forEach {item ->
                    handleConsumedPurchases(item)
                }
            } else {
                when(billingResult.responseCode) {
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                    }
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Binds views and configures the list; loading the group is left to onStart so it runs each
     * time the screen becomes visible.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_group_over_view)

        // Set color and font style for statusbar and titlebar
        Helper.setPlayTheme(window, applicationContext)

        // Find the objects on the page
        backgroundImage = findViewById<View>(R.id.backgroundImage) as ImageView
        txtTitle = findViewById<View>(R.id.textViewTitle) as TextView
        txtIntro = findViewById<View>(R.id.textViewIntro) as TextView
        actionMenu = findViewById<View>(R.id.actionMenuChallenge) as LinearLayout
        btnBuy = findViewById<View>(R.id.buyChallenge) as Button
        mRecyclerView = findViewById<View>(R.id.list_view_routes_player) as RecyclerView
        challengeCover = findViewById<View>(R.id.challengeCover) as ImageView

        // Bind layout manager to the recycler view object
        mLinearLayoutManager = LinearLayoutManager(this)

        // Get user data
        user = Helper.getUserData(applicationContext)
        mRecyclerView!!.setLayoutManager(mLinearLayoutManager)

        // Draw recycler view
        val dividerItemDecoration = DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL)
        val horizontalDivider = ContextCompat.getDrawable(applicationContext, R.drawable.divider_list_trans)
        dividerItemDecoration.setDrawable(horizontalDivider!!)
        mRecyclerView!!.addItemDecoration(dividerItemDecoration)

        // Setup the layout manager
        val wrappingLinearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Tells the RecyclerView that adapter changes never change its own size, so it can skip a
        // full relayout on item updates.
        mRecyclerView!!.setHasFixedSize(true)
        mRecyclerView!!.setLayoutManager(wrappingLinearLayoutManager)

        // The button stays hidden until updateUI has a price to show; showBuyBar is the only place
        // that reveals it.
        if (btnBuy != null) {
            btnBuy!!.visibility = View.INVISIBLE
        }
    }

    /* Buying a challenge */

    fun showBuyBar() {
        // The button is only revealed for a paid group; with a price of 0 it stays invisible even
        // after product details have arrived.
        if (group!!.price > 0) {
            if (btnBuy != null) {
                btnBuy!!.visibility = View.VISIBLE
            }
        }
    }

    fun hideBuyBar() {
        if (btnBuy != null) {
            btnBuy!!.visibility = View.INVISIBLE
        }
    }

    /**
     * The purchase is a two-step check: first the server says whether this user already owns the
     * group, and only then is the Play purchase flow launched. The user can end up in one of three
     * places: the Play purchase sheet, a re-download of an already owned group, or an error
     * message.
     */
    fun buy(v: View) {
        val mContext: Context = applicationContext
        // When offline no server call is made and only the message in the else branch is shown.
        if (Helper.isOnline(mContext)) {

            var url: String = "https://apps.trailservice.example/nl/webservices/challenge/" + group!!.id

            // The callback result decides the path: "OK" means not bought yet, "alreadyBought"
            // reactivates the group locally, and anything else is treated as a server-side
            // failure.
            AsyncTasks.challengeAlreadyBought(url, applicationContext, this, true, getString(R.string.chValidateBuy)) { result ->
                if (result == "OK") {
                    if (iapItem != null) {
                        // An activity reference from which the billing flow will be launched.
                        // The "skuDetails" value was retrieved by querySkuDetailsAsync().
                        val flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(iapItem!!)
                                .build()
                        // launchBillingFlow only reports whether the flow could start; the
                        // purchase itself comes back later through purchaseUpdateListener, not
                        // here.
                        val responseCode = billingClient?.launchBillingFlow(this, flowParams)?.responseCode
                        // Any non-null code, error codes included, counts as launched and skips
                        // noSKUMessage; a null code means billingClient was never built.
                        if (responseCode != null) {
                            return@challengeAlreadyBought
                        }
                    }
                    // Reached when no product details have been loaded yet or there is no billing
                    // client.
                    noSKUMessage()
                } else if (result == "alreadyBought") {
                    // For an owned group the challenge data is downloaded again with the "update"
                    // mode, and then the group is marked active for the current user.
                    Helper.showMessageOneButtonWithCallback(
                            getString(R.string.challengeBoughtAlreadyMessage),
                            "OK",
                            this,
                            false,
                            true) { callBackActivity ->
                        // First we simply update the challenge
                        var url: String = "https://apps.trailservice.example/nl/webservices/challenge/" + group!!.id

                        // The challenges are loaded asynchronously so we need a call back to continue
                        // after the data is loaded
                        AsyncTasks.downloadChallenge(url, "update", applicationContext, this, true, getString(R.string.getChallenge)) { result ->
                            // Get the result
                            if (result == "ok") {
                                // Refresh the group info
                                group =
                                        Helper.setNewActivatedChallenge(
                                                group!!.id,
                                                Helper.getUserData(applicationContext)!!.id,
                                                applicationContext)

                                if (txtIntro != null) {
                                    txtIntro!!.text = getString(R.string.challengeIntro)
                                }

                                // Update the buttons
                                hideBuyBar()

                                // Show confirmation message
                                Helper.showMessageOneButton(String.format(getString(R.string.chActivatedDetail), group!!.nameNl), "OK", this, true, true)
                            } else if (result == "downloadError") {
                                // Error mapping shared with handleConsumedPurchases:
                                // downloadError, INVALID_REQUEST, noGroups and unknown results use
                                // errorImortChallenge1. noConnection uses errorImortChallenge,
                                // noValidCode and noMatch share errorImortChallenge3, wrongUser
                                // uses 4 and tooEarly uses 5.
                                Helper.showMessageOneButton(getString(R.string.errorImortChallenge1), "OK", this, true, true)
                            } else if (result == "noConnection") {
                                Helper.showMessageOneButton(getString(R.string.errorImortChallenge), "OK", this, true, true)
                            } else if (result == ResultCode.INVALID_REQUEST) {
                                Helper.showMessageOneButton(getString(R.string.errorImortChallenge1), "OK", this, true, true)
                            } else if (result == "noGroups") {
                                Helper.showMessageOneButton(getString(R.string.errorImortChallenge1), "OK", this, true, true)
                            } else if (result == "noValidCode") {
                                Helper.showMessageOneButton(getString(R.string.errorImortChallenge3), "OK", this, true, true)
                            } else if (result == "noMatch") {
                                Helper.showMessageOneButton(getString(R.string.errorImortChallenge3), "OK", this, true, true)
                            } else if (result == "wrongUser") {
                                Helper.showMessageOneButton(getString(R.string.errorImortChallenge4), "OK", this, true, true)
                            } else if (result == "tooEarly") {
                                Helper.showMessageOneButton(getString(R.string.errorImortChallenge5), "OK", this, true, true)
                            } else {
                                Helper.showMessageOneButton(getString(R.string.errorImortChallenge1), "OK", this, true, true)
                            }
                        }
                    }
                } else { // There is a connection but something went wrong
                    // Covers every result of the ownership check other than "OK" and
                    // "alreadyBought".
                    Helper.showMessageOneButton(getString(R.string.buyNotNoReason), "OK", this, true, true)
                }
            }
        } else {
            Helper.showMessageOneButton(getString(R.string.buyChNoInternet), "OK", this, true, true)
        }
    }

    /**
     * The purchase is consumed before the server grants the group, and consuming makes the same
     * product purchasable again. Because queryAvaliableProducts asks for one fixed product, the
     * group that is paid for is the one in group when consumption finishes. The screen must
     * therefore still show that group.
     */
    private fun handleConsumedPurchases(purchase: Purchase) {
        Log.d("TAG_INAPP", "handleConsumablePurchasesAsync foreach it is $purchase")
        val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        // Only a successful consume goes on to server validation; any other code is only logged.
        billingClient?.consumeAsync(params) { billingResult, purchaseToken ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Validate the purchase at the server to grant the user the challenge
                    var url: String = "https://apps.trailservice.example/nl/webservices/challenge/"

                    // The group id comes from the current field at callback time, not from the
                    // purchase.
                    url += group!!.id

                    // The purchase token and order id are sent to the server so it can check the
                    // payment before unlocking the group.
                    val googlePlayToken = purchase.purchaseToken
                    val orderId = purchase.orderId

                    AsyncTasks.validateChallengeAndroid(
                            url,
                            googlePlayToken,
                            orderId,
                            applicationContext,
                            this,
                            true,
                            getString(R.string.getChallenge)) { result ->
                        // Get the result
                        if (result == "ok") {
                            // Refresh the group info
                            group =
                                    Helper.setNewActivatedChallenge(
                                            group!!.id,
                                            Helper.getUserData(applicationContext)!!.id,
                                            applicationContext)

                            // On success the intro text, buttons and message follow the same
                            // pattern as the already-bought path in buy.
                            if (txtIntro != null) {
                                txtIntro!!.text = getString(R.string.challengeIntroActive)
                            }

                            // Update the buttons
                            hideBuyBar()

                            // Show confirmation message
                            Helper.showMessageOneButton(String.format(getString(R.string.chActivatedDetail), group!!.nameNl), "OK", this, true, true)
                        } else if (result == "downloadError") {
                            Helper.showMessageOneButton(getString(R.string.errorImortChallenge1), "OK", this, true, true)
                        } else if (result == "noConnection") {
                            Helper.showMessageOneButton(getString(R.string.errorImortChallenge), "OK", this, true, true)
                        } else if (result == ResultCode.INVALID_REQUEST) {
                            Helper.showMessageOneButton(getString(R.string.errorImortChallenge1), "OK", this, true, true)
                        } else if (result == "noGroups") {
                            Helper.showMessageOneButton(getString(R.string.errorImortChallenge1), "OK", this, true, true)
                        } else if (result == "noValidCode") {
                            Helper.showMessageOneButton(getString(R.string.errorImortChallenge3), "OK", this, true, true)
                        } else if (result == "noMatch") {
                            Helper.showMessageOneButton(getString(R.string.errorImortChallenge3), "OK", this, true, true)
                        } else if (result == "wrongUser") {
                            Helper.showMessageOneButton(getString(R.string.errorImortChallenge4), "OK", this, true, true)
                        } else if (result == "tooEarly") {
                            Helper.showMessageOneButton(getString(R.string.errorImortChallenge5), "OK", this, true, true)
                        } else {
                            Helper.showMessageOneButton(getString(R.string.errorImortChallenge1), "OK", this, true, true)
                        }
                    }
                }
                else -> {
                    // A failed consume leaves the purchase unconsumed and the group not validated,
                    // with only this log entry.
                    Log.w("TAG_INAPP", billingResult.debugMessage)
                }
            }
        }
    }

    /**
     * The listener must be attached at build time because purchase results are delivered only
     * through it. The library requires enablePendingPurchases before build.
     */
    private fun setUpBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build()
        // Connecting starts the asynchronous chain that ends in updateUI.
        startConnection()
    }

    private fun startConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Products are queried only after setup reports OK; a failed setup leaves iapItem
                // null.
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    Log.v("TAG_INAPP", "Setup Billing Done")
                    // The BillingClient is ready. You can query purchases here.
                    queryAvaliableProducts()
                }
            }
            // A disconnect is only logged; no reconnect is attempted here.
            override fun onBillingServiceDisconnected() {
                Log.v("TAG_INAPP", "Billing client Disconnected")
            }
        })
    }

    private fun queryAvaliableProducts() {
        val skuList = ArrayList<String>()
        // One fixed in-app product id is queried regardless of which group is shown, so the
        // displayed price is that product's price.
        skuList.add("misano.challenge.basic")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(params.build()) {
            billingResult,
            skuDetailsList ->

            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if( skuDetailsList!= null && skuDetailsList.isNotEmpty()) {
                    // updateUI runs for each returned item, so with several results the last one
                    // ends up in iapItem and on the button.
                    for (skuDetails in skuDetailsList) {
                        Log.v("TAG_INAPP","skuDetailsList : $skuDetailsList")
                        updateUI(skuDetails)
                    }
                }
            }

        }

    }

    private fun updateUI(skuDetails: SkuDetails?) {
        if(skuDetails!=null) {
            iapItem = skuDetails
            if (btnBuy != null) {
                // The store's formatted price has commas turned into dots, so a price written as
                // "4,99" appears as "4.99".
                btnBuy!!.text = skuDetails.price.replace(",",".")
            }
            // showBuyBar still applies the group's own price check, so a free group keeps the
            // button hidden even with product details loaded.
            showBuyBar()
        }
    }

    fun noSKUMessage() {
        // No sku details
    }

    /**
     * The help screen receives its title and description through the TITLE and DESC extras.
     */
    fun openInfo(v: View) {
        val intent = Intent(this, HelpActivity::class.java)
        intent.putExtra("TITLE", getString(R.string.defChallenges))
        intent.putExtra("DESC", getString(R.string.help_start))
        startActivity(intent)
    }

    /**
     * Challenges open only when the group's active flag is 1; for any other value the user gets a
     * message naming the group that must be bought.
     */
    fun onRouteClick(challenge: Challenge) {
        if (group!!.active == 1) {
            // Open the challenge instructions activity
            val intent = Intent(this, ChallengeInstructionsActivity::class.java)
            // The challenge id is passed under ROUTEID for the instructions screen.
            intent.putExtra("ROUTEID", challenge.id)
            startActivity(intent)
        } else {
            Helper.showMessageOneButton(String.format(getString(R.string.mustBuy), group!!.nameNl), "OK", this, true, true)
        }
    }

    /**
     * The group is reloaded on every start, so returning to this screen picks up an activation
     * done in the meantime.
     */
    override fun onStart() {
        super.onStart()

        // Challenges
        group = Helper.getActiveChallenge(user!!.id, applicationContext)
        // Without a group in memory (the app was restarted on this screen) there is nothing to show.
        if (group == null) {
            // The return is needed because finish does not stop the rest of onStart, which would
            // otherwise force-unwrap the null group.
            finish()
            return
        }

        // If it is active show more information
        if(group!= null && group!!.active== 1) {

            // The file names are appended directly to this path, so the path must end with a
            // separator.
            val path = Helper.getPathToChallengeGroupFolder(group!!.id, applicationContext)

            // We load the cover image for the challenge
            Picasso.get()
                    .load(File("${path}cover.png"))
                    .fit()
                    .centerCrop()
                    .into(challengeCover)

            Picasso.get()
                    .load(File("${path}theme.jpg"))
                    .fit()
                    .centerCrop()
                    .into(backgroundImage)

            if (txtIntro != null) {
                txtIntro!!.text = getString(R.string.challengeIntroActive)
            }

            // Update the buttons
            hideBuyBar()
        } else {
            // Inactive groups have no local folder yet, so their images are loaded from the server
            // by group id.
            val cover = "https://apps.trailservice.example/custom-assets/challenges/wk/groups/" + group!!.id + "/cover.png"
            Picasso.get()
                    .load(cover)
                    .fit()
                    .centerCrop()
                    .into(challengeCover)
            Picasso.get()
                    .load("https://apps.trailservice.example/custom-assets/challenges/wk/groups/" + group!!.id + "/theme.jpg")
                    .fit()
                    .centerCrop()
                    .into(backgroundImage)

            if (txtIntro != null) {
                txtIntro!!.text = getString(R.string.challengeIntroNotActive)
            }
            // The button text is cleared until updateUI fills in the store price.
            if (btnBuy != null) btnBuy!!.text = ""
            // Billing is set up only for inactive groups; active groups never build a billing
            // client.
            setUpBillingClient()
        }

        // Bind content
        if (txtTitle != null) {
            txtTitle!!.text = group!!.nameNl
        }

        // Set up the recycler view component
        val mAdapter = RecyclerViewChallengeGroup(applicationContext, group!!, this )
        mRecyclerView!!.adapter = mAdapter
    }

}
