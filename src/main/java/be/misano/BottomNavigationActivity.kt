/*
 * Hosts the app's main screen: a toolbar menu and a bottom navigation bar that swap fragments into
 * one container, plus the handling of QR scan results. Toolbar items start a route-network update,
 * open the terms or privacy pages in a web view, or log out. The profile tab refreshes user data
 * first and picks the fragment from the outcome. onActivityResult sorts scanned text into
 * route-planner codes, card URLs, route QR URLs or challenge URLs, runs the matching async
 * download and then starts the right activity. onStart counts launches, syncs saved routes,
 * reloads the start fragment by its tag and may ask for a review.
 */
package be.misano

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import be.misano.fragments.DataFragment
import be.misano.fragments.ErrorFragment
import be.misano.fragments.ImportFragment
import be.misano.fragments.InfoFragment
import be.misano.fragments.NoInternetFragment
import be.misano.fragments.StartFragment
import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.ResultCode

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.integration.android.IntentIntegrator

class BottomNavigationActivity : AppCompatActivity() {

    /**
     * Set in onCreate once the layout is inflated; the menu setup uses safe calls, so nothing
     * happens if the layout holds no view with this id.
     */
    private var toolBar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bottom_navigation)

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = getString(R.string.app_name)
        toolBar?.inflateMenu(R.menu.menu_items_main)

        // The listener returns true for every item, so clicks on ids not matched below are also
        // reported as handled.
        toolBar?.setOnMenuItemClickListener { item ->
            when (item?.itemId) {
                R.id.updatedb -> {
                    // Confirmation dialog; only the "button1" result, the first button labelled
                    // yes, starts the sync, and any other result does nothing.
                    Helper.showMessageTwoButtons(getString(R.string.checkBikeHikeNetworkUpdate), getString(R.string.rtpJa),
                        getString(R.string.rtpNee), this, false
                    ) { bt ->
                        if(bt == "button1") {
                            // The callback gets a status string. "dbcheckOK" reports success and
                            // "noConnection" reports no network; every other value, including
                            // unknown ones, shows the generic route check error.
                            AsyncTasks.syncRouteDatabase(
                                applicationContext,
                                this,
                                true,
                                getString(R.string.checkUpdateRoutenetwerk)
                            ) { status ->
                                when (status) {
                                    "dbcheckOK" -> {
                                        Helper.showMessageOneButton(
                                            getString(R.string.networkupdateOk),
                                            "OK",
                                            this,
                                            true
                                        )
                                    }
                                    "noConnection" -> {
                                        Helper.showMessageOneButton(
                                            getString(R.string.errorInternetUpdate),
                                            "OK",
                                            this,
                                            true
                                        )
                                    }
                                    else -> {
                                        Helper.showMessageOneButton(
                                            getString(R.string.errorDbCheckRoutes),
                                            "OK",
                                            this,
                                            true
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Terms and privacy both check connectivity before starting the web view activity,
                // because the pages come from URLs held in string resources; offline, a one-button
                // notice is shown instead.
                R.id.termsofuse -> {
                    if(Helper.isOnline(applicationContext)) startActivity(Helper.getIntentForWebView(this@BottomNavigationActivity, getString(
                        R.string.termsUrl
                    ), getString(R.string.webViewTitleTerms)))
                    else Helper.showMessageOneButton(getString(R.string.noInternetButton), getString(R.string.OK), this@BottomNavigationActivity, true)
                }
                R.id.privacypolicy -> {
                    if(Helper.isOnline(applicationContext)) startActivity(Helper.getIntentForWebView(this@BottomNavigationActivity, getString(
                        R.string.privacyUrl
                    ), getString(R.string.startPrivacyPolicy)))
                    else Helper.showMessageOneButton(getString(R.string.noInternetButton), getString(R.string.OK), this@BottomNavigationActivity, true)
                }
                // Logout is gated on connectivity because logOut runs AsyncTasks.syncMyRoutes
                // before it clears local data; logOut checks again after its own confirmation
                // dialog.
                R.id.logout -> {
                    if(Helper.isOnline(applicationContext)) logOut()
                    else Helper.showMessageOneButton(getString(R.string.noInternetButton), getString(R.string.OK), this@BottomNavigationActivity, true)
                }
            }
            true
        }

        // The start fragment is loaded on every onCreate, including recreation, and replaces
        // whatever the fragment manager restored into the container.
        loadFragment(StartFragment(), "StartFragment")

        // Each tab builds a fresh fragment instance, so fragment state is not kept between tab
        // switches; returning true marks the tapped item as selected.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> {
                    loadFragment(StartFragment(), "StartFragment")
                }
                R.id.navigation_import -> {
                    loadFragment(ImportFragment(), "ImportFragment")
                }
                R.id.navigation_info -> {
                    loadFragment(InfoFragment(), "InfoFragment")
                }
                // The profile tab does not switch at once: it refreshes the stored user data and
                // chooses the fragment in the callback. getUserData must return non-null here,
                // since the !! operator throws otherwise.
                R.id.navigation_profile -> {
                    //Eerst refresh UserData...
                    AsyncTasks.refreshUserData(
                        Helper.getUserData(applicationContext)!!,
                        applicationContext,
                        this@BottomNavigationActivity,
                        true,
                        getString(R.string.get_profile)
                    ) { status ->
                        when {
                            // "ok" shows the profile data, "noConnection" shows the offline
                            // screen, and any other status shows the error screen.
                            status == "ok" -> {
                                loadFragment(DataFragment(), "DataFragment")
                            }
                            status == "noConnection" -> {
                                loadFragment(NoInternetFragment(), "NoInternetFragment")
                            }
                            else -> {
                                loadFragment(ErrorFragment(), "ErrorFragment")
                            }
                        }
                    }

                }
            }

            true
        }
    }

    /**
     * parseActivityResult returns null when the request code does not belong to the scanner; that
     * case goes to the superclass at the end, and every scanner result is handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // An empty scan result gets the import error message and goes no further.
            if (result.contents == null) {
                Helper.showMessageOneButton(getString(R.string.eroorQrOmport1), "OK", this, true)
            } else {
                val fetchcodeRoute : String = result.contents
                try {
                    //Overpassen naar routeplanner Activity
                    val waypoints = fetchcodeRoute.split("-")
                    // Single-part text that is neither a challenge nor a playroutes URL is tested
                    // for a card URL, then a route QR URL, and is otherwise reported as invalid.
                    if((waypoints.size < 2) && !result.contents.startsWith("https://www.trailhub.example/nl/webservices/challenge/")
                        &&  !result.contents.startsWith("https://apps.routeservice.example/nl/webservices/playroutes/")) {
                        if(result.contents.startsWith("https://www.trailhub.example/zcard/qr/")) {
                            if(Helper.isOnline(applicationContext)) {
                                val replaceUrl =
                                    result.contents.replace("https://www.trailhub.example/zcard/qr/",
                                        "https://apps.routeservice.example/nl/webservices/zcard/")
                                AsyncTasks.downloadZcard(
                                    replaceUrl.trim(),
                                    applicationContext,
                                    this,
                                    true,
                                    getString(R.string.zcardFetch)
                                ) { status ->
                                    if (status.contains("ok")) {
                                        // Any status containing "ok" counts as success, and the
                                        // code is taken after its last underscore, so "ok_4711"
                                        // yields "4711". That code then opens the route planner
                                        // the same way a scanned fetch code does.
                                        val code = status.split("_").last()
                                        val intentPlanner =
                                            Intent(
                                                this,
                                                RouteplannerActivity::class.java
                                            )
                                        intentPlanner.putExtra("fetchcodeRoute", code)
                                        intentPlanner.putExtra(
                                            "title",
                                            getString(R.string.titleWandelrouteplanner)
                                        )
                                        startActivity(intentPlanner)
                                    } else Helper.showMessageOneButton(
                                        getString(R.string.zcardError),
                                        "OK",
                                        this,
                                        true
                                    )
                                }
                            } else {
                                Helper.showMessageOneButton(getString(R.string.zcardScanNoInternet), "OK", this, true)
                            }
                        }
                        else if(result.contents.contains("https://tools.routeservice.example/webservices/qr/")) {
                            // The route id is the last path segment read as an Int, so
                            // ".../webservices/qr/815" gives 815. A non-numeric or empty segment
                            // throws NumberFormatException, which the catch below turns into the
                            // invalid-QR message. This branch uses contains rather than
                            // startsWith.
                            val routeId = result.contents.split("/").last().toInt()
                            val urlQr = "https://apps.routeservice.example/nl/webservices/qr/$routeId"
                            if (Helper.isOnline(applicationContext)) {
                                // The save dialog collects an input value. Only a "button2" result
                                // downloads the route with that value; any other result, null
                                // included, does nothing.
                                Helper.showSaveRouteDialog(
                                    getString(R.string.saveRouteQr),
                                    getString(R.string.rtpLoopCancel),
                                    getString(R.string.ga_verder),
                                    this,
                                    false
                                ) { res ->
                                    if (res?.buttonSource == "button2") {
                                        AsyncTasks.downloadQrCodePro(
                                            urlQr,
                                            res.inputValue,
                                            applicationContext,
                                            this,
                                            true,
                                            getString(R.string.getRouteQrProgress)
                                        ) { route ->
                                            if (route != null) {
                                                // The downloaded route's id and offline flag are
                                                // passed as extras to the details screen; a null
                                                // route shows the import error instead.
                                                val intent = Intent(this , RouteDetailsActivity::class.java)
                                                intent.putExtra("routeId", route.id)
                                                intent.putExtra("offline", route.offlineAvailable)
                                                startActivity(intent)
                                            } else {
                                                Helper.showMessageOneButton(
                                                    getString(R.string.errorImportRoutePro),
                                                    "OK",
                                                    this,
                                                    true
                                                )
                                            }
                                        }
                                    }
                                }
                            } else
                                Helper.showMessageOneButton(
                                    getString(R.string.importQrNoInternet),
                                    "OK",
                                    this,
                                    true
                                )
                        }
                        else  Helper.showMessageOneButton(getString(R.string.notValidQr), "OK", this, true)

                    }
                    else if ((waypoints.size < 2) && (result.contents.startsWith("https://www.trailhub.example/nl/webservices/challenge/") ||
                    result.contents.startsWith("https://apps.routeservice.example/nl/webservices/playroutes/"))) {
                        // Challenge URLs are moved to the playroutes prefix; a URL that already
                        // uses that prefix passes through the replace unchanged.
                        val replaceUrl =
                            result.contents.replace("https://www.trailhub.example/nl/webservices/challenge/",
                                "https://apps.routeservice.example/nl/webservices/playroutes/")
                        if(Helper.isOnline(applicationContext)) {
                            // The dialog asks for an activation code, which goes to
                            // downloadChallenge as inputValue when "button2" is reported.
                            Helper.showGetChallengeDialog(
                                getString(R.string.getActCodeChallenge),
                                getString(R.string.rtpLoopCancel),
                                getString(R.string.ga_verder),
                                this,
                                false
                            ){ res ->
                                if (res?.buttonSource == "button2") {
                                    AsyncTasks.downloadChallenge(
                                        replaceUrl.trim(),
                                        res.inputValue,
                                        applicationContext,
                                        this,
                                        true,
                                        getString(R.string.getChallenge)
                                    ) { status ->
                                        when (status) {
                                            "ok" -> {
                                                // Success opens the challenge group overview. Each
                                                // known failure status maps to one of several
                                                // messages, and unknown statuses fall back to the
                                                // same message as "downloadError".
                                                startActivity(
                                                    Intent(
                                                        this,
                                                        ChallengeGroupOverViewActivity::class.java
                                                    )
                                                )
                                            }
                                            "downloadError" -> Helper.showMessageOneButton(getString(R.string.errorImortChallenge1), "OK", this, true)
                                            "noConnection" -> Helper.showMessageOneButton(getString(R.string.errorImortChallenge),"OK",this,true)
                                            // ResultCode.INVALID_REQUEST is matched by equality
                                            // against the status, like the string literals around
                                            // it.
                                            ResultCode.INVALID_REQUEST -> Helper.showMessageOneButton(getString(R.string.errorImortChallenge1),"OK",this,true)
                                            "noGroups" -> Helper.showMessageOneButton(getString(R.string.errorImortChallenge1),"OK",this,true)
                                            "noValidCode" -> Helper.showMessageOneButton(getString(R.string.errorImortChallenge3),"OK",this,true)
                                            "noMatch" -> Helper.showMessageOneButton(getString(R.string.errorImortChallenge3),"OK",this,true)
                                            "wrongUser" -> Helper.showMessageOneButton(getString(R.string.errorImortChallenge4),"OK",this,true)
                                            "tooEarly" -> Helper.showMessageOneButton(getString(R.string.errorImortChallenge5),"OK",this,true)
                                            else -> {
                                                Helper.showMessageOneButton(
                                                    getString(R.string.errorImortChallenge1),
                                                    "OK",
                                                    this,
                                                    true
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        } else Helper.showMessageOneButton(getString(R.string.challengeScanNoInternet), "OK", this, true)
                    }
                    else {
                        // Text with two or more parts is handed over as the fetch code without
                        // further checks, under the "fetchcodeRoute" extra.
                        val intentPlanner = Intent(this, RouteplannerActivity::class.java)
                        intentPlanner.putExtra("fetchcodeRoute", result.contents)
                        intentPlanner.putExtra("title", getString(R.string.titleWandelrouteplanner))
                        startActivity(intentPlanner)
                    }

                    // The return skips the catch block. Exceptions thrown synchronously in the
                    // branches above, such as the Int parse, end up in the catch and show the
                    // invalid-QR message.
                    return
                } catch (ex: Exception) {
                    Helper.showMessageOneButton(getString(R.string.notValidQr), "OK", this, true)
                }

            }
        } else {
            // Results the scanner parser does not recognise are forwarded, so other request codes
            // still get default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Asks for confirmation, then checks connectivity again at the moment of confirming, since the
     * earlier check in the toolbar handler happened before the dialog.
     */
    private fun logOut() {
        Helper.showMessageTwoButtons(
            getString(R.string.logoutConfirm),
            getString(R.string.rtpJa),
            getString(R.string.rtpNee),
            this,
            false
        ) { bt ->
            if(bt == "button1") {
                if(!Helper.isOnline(applicationContext)) Helper.showMessageOneButton(
                    getString(R.string.noInternetButton),
                    "OK",
                    this@BottomNavigationActivity,
                    true)
                else {
                    // The route sync timestamp is zeroed before syncing so syncMyRoutes starts
                    // from 0. It is zeroed again in the callback, so the next user also starts
                    // from zero.
                    Helper.setLastSyncMyRoutes(applicationContext,0)
                    AsyncTasks.syncMyRoutes(
                        0,
                        0,
                        0,
                        applicationContext,
                        this,
                        getString(R.string.logOutSync)
                    ) {
                        // Local state is cleared only in the completion callback of syncMyRoutes,
                        // so user data, both sync timestamps and the challenges table stay in
                        // place until the sync reports back. The database helper is opened, used
                        // and closed within this callback.
                        Helper.resetUserData(applicationContext)
                        Helper.setLastSyncPoi(applicationContext, 0)
                        Helper.setLastSyncMyRoutes(applicationContext, 0)
                        val db = DbHelper(applicationContext, "SavedRoutes")
                        db.openOrCreateDb()
                        db.resetChallengesTable()
                        db.close()
                        //vernietig user data en verwijzen naar LoginActivity
                        this.startActivity(Intent(this, LoginActivity::class.java))
                        // finish removes this activity, so Back on the login screen does not
                        // return to the logged-in screens.
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Replaces the container's content and tags it with the given name so findFragmentByTag can
     * find it later. commit is asynchronous, so the fragment is not yet attached when this
     * returns. It returns false only for a null fragment, and every caller here ignores the
     * result.
     */
    private fun loadFragment(fragment: Fragment?, namefragment: String): Boolean {
        //switching fragment
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, namefragment)
                .commit()
            return true
        }
        return false
    }

    /**
     * onStart runs on every return to the foreground, so the launch counter and the route sync run
     * each time, not once per creation.
     */
    override fun onStart() {
        super.onStart()
        //Aantal keer opstart activity verhogen...
        Helper.setNumbersUsed(applicationContext)

        AsyncTasks.syncMyRoutes(0,0,0,applicationContext, this, getString(R.string.syncRoutes))  {
            //refresh Fragment
            val fr = supportFragmentManager.findFragmentByTag("StartFragment")
            if (fr is StartFragment) {
                    fr.reloadPlayRoute()
            }
            // The review prompt is requested after each completed sync. A "button3" answer opens
            // the store link only if some activity can handle the market URI, and setNoReview is
            // recorded only in that case.
            Helper.askForReview(getString(R.string.askForReviewMessage), this, applicationContext, true) { review ->
                if(review?.buttonSource == "button3") {
                    val uri = Uri.parse("market://details?id=" + applicationContext.packageName)
                    val link = Intent(Intent.ACTION_VIEW, uri)
                    if (packageManager.queryIntentActivities(link, 0).size > 0) {
                        Helper.setNoReview(applicationContext)
                        startActivity(link)
                    }
                }
            }
        }
    }

    /**
     * Only passes through to the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }
}
