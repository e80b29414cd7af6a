/*
 * Shows a paged slideshow about a subscription and either sends a subscribed user to cancellation
 * or sells the subscription through Google Play Billing. onCreate binds the views, then checks
 * Helper.hasSubscription: if it is set, it builds the subscribed slides; if not, it builds the
 * sales slides and connects a BillingClient. A successful connection runs queryPurchasedItems,
 * which either records an existing purchase or loads the product details that buy needs. Results
 * from buy arrive in purchaseUpdateListener, which acknowledges the purchase, writes an order id
 * and end date into currentUser, saves it as JSON and switches to the subscribed slides. The
 * layouts, iapItem, billingClient and currentUser fields are shared across these callbacks, and
 * the views must be bound before either UI builder runs.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser
import be.misano.infrastructure.SubscriptionPagerAdapter

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.acknowledgePurchase

import com.google.gson.Gson
import com.squareup.picasso.Picasso

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SubscriptionActivity : AppCompatActivity() {

    private var line: View? = null
    private val TAG = "be.misano"
    private val ITEM_SKU3 = "misano2018"
    private var buy: Button? = null
    private var toolBar: Toolbar? = null
    /**
     * Product details filled in by queryAvaliableProducts; it stays null until that callback
     * succeeds, and in that case buy shows noSKUMessage.
     */
    private var iapItem: SkuDetails? = null
    /**
     * Built only when the user has no subscription at creation, so when one exists every
     * billingClient?. call does nothing.
     */
    private var billingClient: BillingClient? = null
    private lateinit var background: ImageView
    /**
     * Loaded once in onCreate; both purchase paths write androidOrderId and
     * androidSubscriptionEnddate into it and save the whole object through Gson.
     */
    private var currentUser: MobileUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        currentUser = Helper.getUserData(applicationContext)
        // These lookups must run before the UI builders below, because those builders dereference
        // viewPager, dotsLayout and both buttons.
        viewPager = findViewById(R.id.view_pager)
        dotsLayout = findViewById(R.id.layoutDots)
        btnPrevious = findViewById(R.id.btn_previous)
        btnNext = findViewById(R.id.btn_next)
        background = findViewById(R.id.imv_SplashBackground)
        line = findViewById(R.id.line_sub)
        buy = findViewById(R.id.koop_abonnement)
        Picasso.get().load(R.drawable.splash_background).fit().into(background)
        toolBar = findViewById(R.id.toolBar)

        if (Helper.hasSubscription(applicationContext)) {
            updateUIHasSubscription()
        } else {
            updateUIHasNoSubscription()
            // Billing is connected only in this branch, and the purchase query chain starts from
            // its setup callback.
            setUpBillingClient()
        }
    }

    // viewpager change listener
    private var viewPagerPageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {

        // Sets button visibility from the position, for example with seven layouts: 6 hides next,
        // 0 hides previous and 3 shows both. With a single layout, position 0 matches the
        // last-page test first.
        override fun onPageSelected(position: Int) {
            addBottomDots(position)

            if (position == layouts.size - 1) {
                // last page: only the previous button
                btnNext!!.visibility = View.GONE
                btnPrevious!!.visibility = View.VISIBLE
            } else if (position == 0) {
                // first page: only the next button
                btnNext!!.visibility = View.VISIBLE
                btnPrevious!!.visibility = View.GONE
            } else {
                // still pages are left
                btnNext!!.visibility = View.VISIBLE
                btnPrevious!!.visibility = View.VISIBLE
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }

    /**
     * Rebuilds the whole dot row on each call, one TextView per entry in layouts, and then
     * recolours the dot at currentPage.
     */
    private fun addBottomDots(currentPage: Int) {
        // A fresh list keeps dot indexes aligned with the current layouts list after it has been
        // replaced.
        dots = ArrayList()
        dotsLayout!!.removeAllViews()
        for (i in layouts.indices) {
            val dot = TextView(this)
            dot.text = Helper.fromHtml("&#8226;")
            dot.textSize = 35f
            dot.setTextColor(this.resources.getColor(R.color.White))
            dots!!.add(dot)
            dotsLayout!!.addView(dot)
        }

        // The size guard skips the highlight when layouts is empty, where indexing would fail.
        if (dots!!.size > 0)
            dots!![currentPage].setTextColor(this.resources.getColor(R.color.Light))
    }

    /**
     * Offsets from the pager's current page, for example on page 2 getItem(1) returns 3.
     */
    private fun getItem(i: Int): Int {
        return viewPager!!.currentItem + i
    }

    /**
     * Three routes: a subscribed user opens SubscriptionUnsubscribeActivity, an offline user gets
     * a message, and otherwise the billing flow starts with iapItem.
     */
    fun buy(v: View) {
        if (Helper.hasSubscription(applicationContext)) {
            val intent = Intent(this, SubscriptionUnsubscribeActivity::class.java)
            startActivity(intent)
        } else {
            if (Helper.isOnline(applicationContext)) {
                val skuToBuy = iapItem

                if (skuToBuy != null) {
                    val flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuToBuy)
                            .build()

                    // The result is null only when billingClient is null. The outcome of the
                    // purchase itself is delivered later to purchaseUpdateListener.
                    val responseCode = billingClient?.launchBillingFlow(this, flowParams)?.responseCode
                    if (responseCode == null) {
                        noSKUMessage()
                    }
                } else {
                    noSKUMessage()
                }
            } else {
                val message = getString(R.string.buySubNoInternet)
                Helper.showMessageOneButton(message, "OK", this, true)
            }
        }
    }

    /**
     * Closes the activity once the user dismisses the dialog.
     */
    private fun noSKUMessage() {
        val message = getString(R.string.noGooglePlayConnection)
        Helper.showMessageOneButtonWithCallback(message, "OK", this, false) {
            finish()
        }
    }

    /**
     * Only the first purchase in the list is examined. It is persisted only when its state is
     * PURCHASED.
     */
    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        Log.v("TAG_INAPP", "billingResult responseCode : " + billingResult.responseCode)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

            val purchase = purchases[0]

            // A purchase in any other state, such as a pending one allowed by
            // enablePendingPurchases, leaves everything unchanged.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                return@PurchasesUpdatedListener
            }

            // Acknowledgement runs in a separate coroutine on the main dispatcher through the KTX
            // suspend extension, so saving below goes ahead without waiting for it.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                GlobalScope.launch(Dispatchers.Main) {
                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
            }

            // The end date is purchaseTime plus one calendar year, so a purchase at time T stores
            // T plus one year in epoch millis.
            val purchaseTime = purchase.purchaseTime
            val date = Date(purchaseTime)
            val cal = Calendar.getInstance()
            cal.time = date
            cal.add(Calendar.YEAR, 1)

            currentUser!!.androidOrderId = purchase.orderId
            currentUser!!.androidSubscriptionEnddate = cal.time.time
            val jsonFile = Gson().toJson(currentUser)
            Helper.saveUserData(applicationContext, jsonFile)
            // Resets the stored last-sync value for routes to 0 after the user data changes.
            Helper.setLastSyncMyRoutes(applicationContext, 0)

            updateUIHasSubscription()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Dialogs are skipped while the activity is finishing.
            if (!isFinishing) {
                val message = getString(R.string.error_abo_purchase)
                Helper.showMessageOneButtonWithCallback(message, "OK", this, false) {
                }
            }
        } else {
            if (!isFinishing) {
                val message = getString(R.string.error_abo_purchase)
                Helper.showMessageOneButtonWithCallback(message, "OK", this, false) {
                }
            }
        }
    }

    private fun setUpBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build()

        startConnection()
    }

    /**
     * The connection is asynchronous. Only an OK setup result continues, into queryPurchasedItems.
     * Other results produce no further action here.
     */
    private fun startConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.v("TAG_INAPP", "Setup Billing Done")
                    // The billing client is ready. You can query purchases here.
                    queryPurchasedItems()
                }
            }

            // A lost connection shows a message that closes the activity, and any exception from
            // showing it is swallowed, for example when the activity is already gone.
            override fun onBillingServiceDisconnected() {
                Log.v("TAG_INAPP", "Billing client Disconnected")
                try {
                    val message = getString(R.string.noGooglePlayConnection)
                    Helper.showMessageOneButtonWithCallback(message, "OK", this@SubscriptionActivity, false) {
                        finish()
                    }
                } catch (e: Exception) {
                }
            }
        })


    }

    private var myViewPagerAdapter: SubscriptionPagerAdapter? = null

    fun queryPurchasedItems() {
        val skuList = ArrayList<String>()
        skuList.add(ITEM_SKU3)
        skuList.add("misano2017")
        skuList.add("misano2016")
        skuList.add("wandelknoop")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        // This is null only without a billing client, and in that case the flow falls through to
        // loading product details.
        val purchases = billingClient?.queryPurchases(BillingClient.SkuType.SUBS)

        if (purchases == null) {
            queryAvaliableProducts()
            return
        }

        // Only PURCHASED entries count, and the first of them becomes the purchase that is
        // recorded.
        val purchasedItems = purchases.purchasesList?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }

        if (!purchasedItems!!.isEmpty()) {
            // Item is purchased and subscription is valid so grant user access

            val purchase = purchasedItems[0]
            val purchaseTime = purchase.purchaseTime
            val date = Date(purchaseTime)
            val now = System.currentTimeMillis()


            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                GlobalScope.launch(Dispatchers.Main) {
                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
            }

            // Starts at one year after the purchase and steps forward a year at a time until the
            // date is no longer before now.
            var cal = Calendar.getInstance()
            cal.time = date
            cal.add(Calendar.YEAR, 1)

            var dateEnd = cal.time.time

            // For a purchase 2.5 years ago, +1 year is still 1.5 years past and +2 years is 0.5
            // years past. +3 years is 0.5 years ahead, and that value is stored.
            while (dateEnd < now) {
                cal.add(Calendar.YEAR, 1)
                dateEnd = cal.time.time
            }

            currentUser!!.androidOrderId = purchase.orderId
            currentUser!!.androidSubscriptionEnddate = cal.time.time
            val jsonFile = Gson().toJson(currentUser)
            Helper.saveUserData(applicationContext, jsonFile)
            Helper.setLastSyncMyRoutes(applicationContext, 0)

            updateUIHasSubscription()
        } else {
            queryAvaliableProducts()
        }
    }

    /**
     * Layout ids for the pager pages. The dot count and the first/last page tests depend on them,
     * and each UI builder replaces the list.
     */
    private var layouts: MutableList<Int> = ArrayList()

    /**
     * Builds seven subscribed pages starting with abo_has_abo, relabels buy as cancel and makes it
     * visible.
     */
    fun updateUIHasSubscription() {
        toolBar?.title = getString(R.string.titleMySub)

        layouts = ArrayList()
        layouts.add(R.layout.abo_has_abo)
        layouts.add(R.layout.abo_slide_2)
        layouts.add(R.layout.abo_slide_3)
        layouts.add(R.layout.abo_slide_6)
        layouts.add(R.layout.abo_slide_4)
        layouts.add(R.layout.abo_slide_7)
        layouts.add(R.layout.abo_slide_8)

        addBottomDots(0)

        btnPrevious?.setOnClickListener {
            getItem(1)
            viewPager?.setCurrentItem(viewPager?.currentItem!! - 1)
        }

        // Next button click
        btnNext?.setOnClickListener {
            // Next targets current+1 only while it is inside the list. With seven layouts, page 5
            // moves to 6 and page 6 stays put.
            val current = getItem(1)
            if (current < this.layouts.size) {
                // move to next screen
                viewPager?.setCurrentItem(current)
            }
        }

        buy?.setText(R.string.cancel_abo)

        // The adapter receives the page list and the current hasSubscription flag.
        myViewPagerAdapter = SubscriptionPagerAdapter(this, applicationContext, layouts, Helper.hasSubscription(applicationContext))

        viewPager?.setAdapter(myViewPagerAdapter)
        viewPager?.addOnPageChangeListener(viewPagerPageChangeListener)

        buy?.visibility = View.VISIBLE
    }

    /**
     * Builds the same seven-page sequence but opens with abo_slide_1. The buy button is left to
     * queryAvaliableProducts to reveal.
     */
    private fun updateUIHasNoSubscription() {
        toolBar?.title = getString(R.string.titlebecomsub)

        layouts = ArrayList()
        layouts.add(R.layout.abo_slide_1)
        layouts.add(R.layout.abo_slide_2)
        layouts.add(R.layout.abo_slide_3)
        layouts.add(R.layout.abo_slide_6)
        layouts.add(R.layout.abo_slide_4)
        layouts.add(R.layout.abo_slide_7)
        layouts.add(R.layout.abo_slide_8)

        addBottomDots(0)

        btnPrevious?.setOnClickListener {
            getItem(1)
            viewPager?.setCurrentItem(viewPager?.currentItem!! - 1)
        }

        // Next button click
        btnNext?.setOnClickListener {
            val current = getItem(1)
            if (current < this.layouts.size) {
                // move to next screen
                viewPager?.setCurrentItem(current)
            }
        }

        myViewPagerAdapter = SubscriptionPagerAdapter(this, this.applicationContext, layouts, Helper.hasSubscription(this.applicationContext))
        viewPager?.setAdapter(myViewPagerAdapter)
        viewPager?.addOnPageChangeListener(viewPagerPageChangeListener)
    }


    /**
     * Requests SUBS details for ITEM_SKU3 only. An OK, non-empty answer stores iapItem and shows
     * buy. Any other answer shows a message that closes the activity.
     */
    private fun queryAvaliableProducts() {
        val skuList = ArrayList<String>()
        skuList.add(ITEM_SKU3)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        billingClient?.querySkuDetailsAsync(params.build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                        // Process the result.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                            for (skuDetails in skuDetailsList) {
                                // Each non-null entry overwrites iapItem, so the last one in the
                                // list is what buy will purchase.
                                skuDetails?.let {
                                    iapItem = skuDetails
                                }
                                Log.v("TAG_INAPP", "skuDetailsList : " + skuDetailsList)
                                buy?.visibility = View.VISIBLE
                            }
                        } else {
                            if (!isFinishing) {
                                val message = getString(R.string.noGooglePlayConnection)
                                Helper.showMessageOneButtonWithCallback(message, "OK", this@SubscriptionActivity, false) {
                                    finish()
                                }
                            }
                        }
                    }
                }
        )
    }

    /**
     * Only calls the superclass. All setup happens in onCreate.
     */
    override fun onStart() {
        super.onStart()
    }

    private var viewPager: ViewPager? = null
    private var btnNext: Button? = null
    private var btnPrevious: Button? = null

    private var dotsLayout: LinearLayout? = null
    /**
     * Replaced on each addBottomDots call, holding one dot per page in page order.
     */
    private var dots: MutableList<TextView>? = null


}
