/*
 * Drives the signed-in home screen under Robolectric: its bottom tabs, toolbar menu, start-tab
 * buttons, QR and route-code import, log-out and the syncs run at each start, all against the
 * server held by the test rule. Most tests begin with home(), which waits for the start-up sync
 * and closes earlier dialogs, so later lookups only find new ones. The helpers act as a user does
 * (tab, menu, click, answer) and read results from shown dialogs, the next started activity,
 * stored preferences and direct counts on the SavedRoutes database. Going offline or stopping the
 * server midway gives the failure paths, whose messages message() reads and then closes.
 */
package be.misano

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import be.misano.fragments.ErrorFragment
import be.misano.fragments.InfoFragment
import be.misano.fragments.NoInternetFragment
import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.ShareResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.client.android.Intents
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home screen a signed-in user sees: its tabs, menu, start buttons, route import and sync. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The test rule. The tests set its server's data, read what the server received and stop it so
     * that later calls can't reach it.
     */
    @get:Rule val standIn = StandIn()
    private val server get() = standIn.server
    /**
     * Robolectric's application, used for preferences, resources, system services and the database
     * files.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    // ------------------------------------------------------------------ helpers

    /** The home screen once its start-up sync is done. */
    private fun home(): BottomNavigationActivity {
        // signedIn returns before the start-up sync ends, so two waits follow: a nonzero last
        // route sync time and no loader dialog left open.
        val home = signedIn(server)
        waitFor { Helper.getLastSyncMyRoutes(app) > 0 && !loaderShowing() }
        // and the start tab showed the challenge groups the sync brought
        waitFor { startTab(home).findViewById<View>(R.id.lastChallenge).visibility == View.VISIBLE }
        // the messages of the screens before it are closed
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        return home
    }

    /**
     * The loader is told apart from other dialogs by its loaderText view. ShadowDialog keeps every
     * dialog ever shown in its list, so isShowing is checked too.
     */
    private fun loaderShowing() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.loaderText) != null }

    /**
     * Setting selectedItemId runs the navigation listener as a tap would, which swaps in the tab's
     * fragment.
     */
    private fun tab(home: Activity, id: Int) { home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id }
    /**
     * performIdentifierAction runs the activity's handling for menu item [id] without opening the
     * menu.
     */
    private fun menu(home: Activity, id: Int) { home.findViewById<Toolbar>(R.id.toolBar).menu.performIdentifierAction(id, 0) }
    /**
     * Flips the active flag of the default network on Robolectric's connectivity shadow. online()
     * sets it back.
     */
    private fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
    private fun online() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(true)

    /** The showing dialog that holds view [id]. */
    private fun dialog(id: Int): Dialog = waitFor { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null } }
    private fun click(dialog: Dialog, id: Int) = dialog.findViewById<Button>(id).performClick()
    /** The text of the one-button message shown. */
    private fun message(): String = dialog(R.id.messageOneButtonDialog).let { d ->
        d.findViewById<TextView>(R.id.messageOneButtonDialog).text.toString().also { click(d, R.id.buttonOneButtonDialog) }
    }
    /**
     * The first of the two buttons says yes. The update test clicks the second one for no.
     */
    private fun confirm() = click(dialog(R.id.messageTwoButtonDialog), R.id.buttonTwoButton1Dialog)
    /** Types [text] in the input dialog and clicks its second button (go on). */
    private fun answer(text: String) = dialog(R.id.inputDialog).let { d ->
        d.findViewById<EditText>(R.id.inputDialog).setText(text); click(d, R.id.buttonTwoButton2InputDialog)
    }

    /**
     * Robolectric hands out each started intent once, so successive calls return successive
     * starts, oldest first.
     */
    private fun started(from: Activity): Intent = waitFor { shadowOf(from).nextStartedActivity }
    /**
     * Opens the app's database file directly and counts the rows of [table]. use closes the cursor
     * and the database afterwards.
     */
    private fun count(table: String): Int = app.openOrCreateDatabase("SavedRoutes.db", Context.MODE_PRIVATE, null).use { d ->
        d.rawQuery("SELECT COUNT(*) FROM $table", null).use { c -> c.moveToFirst(); c.getInt(0) }
    }
    /**
     * Resource text, compared with what the screens show.
     */
    private fun s(id: Int) = app.getString(id)

    // ------------------------------------------------------------------ J9 profile and info tabs

    @Test
    fun profileTabShowsTheRefreshedUserAndInfoTabTheInfoPage() {
        val home = home()
        // One day ahead (86,400,000 ms), so the server reports a running subscription when the
        // profile tab refreshes the user.
        server.setSubscriptionEnd("an@example.be", System.currentTimeMillis() + 86_400_000L)
        tab(home, R.id.navigation_profile)
        val data = waitFor { home.supportFragmentManager.findFragmentByTag("DataFragment")?.view }
        assertEquals("an@example.be", data.findViewById<EditText>(R.id.email).text.toString())
        assertEquals("An", data.findViewById<EditText>(R.id.txtVoornaam).text.toString())
        assertEquals("Peeters", data.findViewById<EditText>(R.id.txtFamilienaam).text.toString())
        assertTrue(data.findViewById<EditText>(R.id.postal_code).text.contains("3271"))
        assertTrue(data.findViewById<EditText>(R.id.birthyear).text.contains("1985"))
        assertEquals(1, data.findViewById<Spinner>(R.id.spnCountry).selectedItemPosition)
        assertEquals(2, data.findViewById<Spinner>(R.id.spnSex).selectedItemPosition)
        // One check for two fields: it holds only when neither the country spinner nor the email
        // field is enabled.
        assertFalse(data.findViewById<Spinner>(R.id.spnCountry).isEnabled || data.findViewById<EditText>(R.id.email).isEnabled)
        // the refresh stored the server's copy of the user
        assertTrue(Helper.hasSubscription(app))

        tab(home, R.id.navigation_info)
        waitFor { home.supportFragmentManager.findFragmentByTag("InfoFragment") is InfoFragment }
    }

    @Test
    fun profileTabOfflineOrRefusedShowsItsPage() {
        val home = home()
        // With no network, the profile tab shows its no-internet page instead of loading the user.
        offline()
        tab(home, R.id.navigation_profile)
        waitFor { home.supportFragmentManager.findFragmentByTag("NoInternetFragment") is NoInternetFragment }

        online()
        // the account is removed elsewhere: the server refuses the refresh
        var deleted: String? = null
        // Deletes the account on the server through the app's own call. The callback receives "ok"
        // on success.
        AsyncTasks.deleteUserData(Helper.getUserData(app)!!, app, home, false, "") { deleted = it }
        assertEquals("ok", waitFor { deleted })
        // Leaving the profile tab and selecting it again starts a new refresh, which the server
        // now refuses, so the error page shows.
        tab(home, R.id.navigation_home)
        tab(home, R.id.navigation_profile)
        waitFor { home.supportFragmentManager.findFragmentByTag("ErrorFragment") is ErrorFragment }

        // the service can't be reached: the loader closes and the page says so
        server.stop()
        // Again a fresh refresh, now with no server to reach. The wait also checks that the loader
        // has closed.
        tab(home, R.id.navigation_home)
        tab(home, R.id.navigation_profile)
        waitFor { home.supportFragmentManager.findFragmentByTag("NoInternetFragment") is NoInternetFragment && !loaderShowing() }
        deleted = null
        // The same delete call with the server down: the callback receives "noConnection" and no
        // loader stays open.
        AsyncTasks.deleteUserData(Helper.getUserData(app)!!, app, home, true, "") { deleted = it }
        assertEquals("noConnection", waitFor { deleted })
        assertFalse(loaderShowing())
    }

    // ------------------------------------------------------------------ J10 route network update

    @Test
    fun updateRouteNetworkDownloadsANewerOneOrSaysWhy() {
        val home = home()
        val file = File(app.applicationInfo.dataDir, "databases/nodemapp_1.db")
        // The network file the update writes. Deleting it first lets length() > 0 prove that the
        // download wrote it again.
        assertTrue(file.delete())
        // the phone holds an older network
        app.getSharedPreferences("lastdb", Context.MODE_PRIVATE).edit().putString("version", "nodemapp_0").commit()

        // The menu asks first. confirm() answers yes, the newer network is downloaded and the
        // success message shows.
        menu(home, R.id.updatedb)
        confirm()
        assertEquals(s(R.string.networkupdateOk), message())
        assertTrue(file.length() > 0)
        // The stored version now names the downloaded network.
        assertEquals("nodemapp_1", Helper.getCurrentDbVersion(app))

        // "no" does nothing
        menu(home, R.id.updatedb)
        click(dialog(R.id.messageTwoButtonDialog), R.id.buttonTwoButton2Dialog)

        // Without a network, the confirmed update ends in errorInternetUpdate.
        offline()
        menu(home, R.id.updatedb)
        confirm()
        assertEquals(s(R.string.errorInternetUpdate), message())

        online()
        // Online but with the server gone, the check for a newer network fails with
        // errorDbCheckRoutes.
        server.stop()
        menu(home, R.id.updatedb)
        confirm()
        assertEquals(s(R.string.errorDbCheckRoutes), message())
    }

    // ------------------------------------------------------------------ J11 log out

    @Test
    fun logOutSyncsThenForgetsTheUser() {
        val home = home()
        // A route saved only on the phone gives the log-out sync something to upload. The stored
        // challenge groups let the test see them removed later.
        val route = importFreeRoute(home)
        assertTrue(count("challenge_groups") > 0)

        offline()
        // Offline, log-out only shows the noInternetButton message.
        menu(home, R.id.logout)
        assertEquals(s(R.string.noInternetButton), message())
        online()

        menu(home, R.id.logout)
        confirm()
        // After yes, the login screen is started and the home screen finishes.
        val login = started(home)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(home.isFinishing)
        // the route saved on the phone went to the server first
        assertTrue(server.routesOf("an@example.be").any { it.controlcode == route })
        // Everything kept for the user is gone: the user data, both last sync times (reset to 0)
        // and the rows of challenge_groups.
        assertNull(Helper.getUserData(app))
        assertEquals(0L, Helper.getLastSyncMyRoutes(app))
        assertEquals(0L, Helper.getLastSyncPoi(app))
        assertEquals(0, count("challenge_groups"))
    }

    // ------------------------------------------------------------------ J12, J13 every start

    @Test
    fun everyStartSyncsWhatIsDue() {
        val home = home()
        // the first start brought the POIs and the challenge groups
        assertTrue(count("poi") > 0)
        // The server's data holds two challenge groups.
        assertEquals(2, count("challenge_groups"))
        // Kept so the test can show that the later route-only sync leaves the POI time alone.
        val poisAt = Helper.getLastSyncPoi(app)
        // Saved on the phone only, so the server receives it only when a route sync runs.
        val route = importFreeRoute(home)

        // back within the hour: nothing is due
        launch(BottomNavigationActivity::class.java)
        // The absence of an upload can't be waited for, so the start gets 1.5 s to run any sync
        // before the server's list is checked.
        Thread.sleep(1500)
        waitFor { !loaderShowing() }
        assertTrue(server.routesOf("an@example.be").isEmpty())

        // an hour later the routes are due, the POIs not
        Helper.setLastSyncMyRoutes(app, System.currentTimeMillis() - 61 * 60_000L)
        launch(BottomNavigationActivity::class.java)
        waitFor { server.routesOf("an@example.be").any { it.controlcode == route } }
        // Waits until the route sync time is rewritten to within the last 60 s, and keeps that
        // value for the next check.
        val routesAt = waitFor { Helper.getLastSyncMyRoutes(app).takeIf { it > System.currentTimeMillis() - 60_000L } }
        // The POI time is untouched: 61 minutes is not long enough for the POIs.
        assertEquals(poisAt, Helper.getLastSyncPoi(app))

        // 60 hours later the POIs are due again, the routes not
        Helper.setLastSyncPoi(app, System.currentTimeMillis() - 3600 * 60_000L)
        launch(BottomNavigationActivity::class.java)
        waitFor { Helper.getLastSyncPoi(app) > System.currentTimeMillis() - 60_000L }
        // The route time is unchanged, because the route sync ran only seconds before.
        assertEquals(routesAt, Helper.getLastSyncMyRoutes(app))
        assertTrue(count("poi") > 0)
    }

    @Test
    fun everyTwentiethStartAsksForAReview() {
        // the app was started 18 times before; signing in is the 19th start
        app.getSharedPreferences("AccountType", Context.MODE_PRIVATE).edit().putInt("appUsedCount", 18).commit()
        // home() is the 19th start: the stored count becomes 19 and no review dialog is shown.
        home()
        assertFalse(reviewAsked())
        // Registers an activity that resolves the store link, so the app finds the link can be
        // opened and its start shows up as an intent.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=be.misano"))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })

        // The 20th start. The review dialog appears, and its third button opens the store link.
        val home = launch(BottomNavigationActivity::class.java)
        assertEquals(20, Helper.getNumbersUsed(app))
        click(dialog(R.id.messageDialogReview), R.id.buttonTwoButton3Dialog)
        assertEquals(store.data, started(home).data)
        // The review choice is stored as 1.
        assertEquals(1, Helper.getNoReview(app))
    }

    /**
     * Looks through every dialog shown so far, whether it is still showing or not.
     */
    private fun reviewAsked() = ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.messageDialogReview) != null }

    // ------------------------------------------------------------------ J14, J22 import by QR

    @Test
    fun scannedQrCodesImportWhatTheyHold() {
        val home = home()
        tab(home, R.id.navigation_import)
        // Opens the scanner from the import tab and sends [contents] back as its result. null
        // sends RESULT_CANCELED with no data.
        fun scan(contents: String?) {
            waitFor { home.supportFragmentManager.findFragmentByTag("ImportFragment")?.view }.findViewById<Button>(R.id.openQrCodeScanner).performClick()
            val scanner = started(home)
            assertEquals(CaptureActivityPortrait::class.java.name, scanner.component!!.className)
            // the scanner's answer, as zxing gives it back
            val result = contents?.let { Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, it).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE") }
            // Delivers the result for the scanner's request, as if the scanner had finished.
            shadowOf(home).receiveResult(scanner, if (contents == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }

        // A dash-joined node list goes straight to the planner as fetchcodeRoute.
        scan("101-102-103")
        started(home).let {
            assertEquals(RouteplannerActivity::class.java.name, it.component!!.className)
            assertEquals("101-102-103", it.getStringExtra("fetchcodeRoute"))
            assertEquals(s(R.string.titleWandelrouteplanner), it.getStringExtra("title"))
        }
        // A known card code is looked up on the server and opens the planner with that card's node
        // list.
        scan("https://www.trailhub.example/zcard/qr/AVB01")
        started(home).let {
            assertEquals(RouteplannerActivity::class.java.name, it.component!!.className)
            assertEquals("101-106-111-116", it.getStringExtra("fetchcodeRoute"))
        }
        // An unknown card code gives zcardError.
        scan("https://www.trailhub.example/zcard/qr/NOPE9")
        assertEquals(s(R.string.zcardError), message())

        // A route QR asks for a name, saves the route and opens its details online.
        scan("https://tools.routeservice.example/webservices/qr/9002")
        answer("Driehoek")
        started(home).let {
            assertEquals(RouteDetailsActivity::class.java.name, it.component!!.className)
            assertFalse(it.getBooleanExtra("offline", true))
            // The saved route, read back by the id the intent carries.
            val route = savedRoute(it.getIntExtra("routeId", 0))
            assertEquals("Driehoek", route?.name)
        }

        // A challenge QR asks for a code. A wrong code gives errorImortChallenge3; the right code
        // stores group 8 for the user on the server and opens the group overview.
        scan("https://www.trailhub.example/nl/webservices/challenge/8")
        answer("FOUT8")
        assertEquals(s(R.string.errorImortChallenge3), message())
        scan("https://www.trailhub.example/nl/webservices/challenge/8")
        answer("DEMER8")
        assertEquals(ChallengeGroupOverViewActivity::class.java.name, started(home).component!!.className)
        assertEquals(setOf(8), server.groupsOf("an@example.be"))

        // Plain text is not a valid code.
        scan("Hallo wandelaar")
        assertEquals(s(R.string.notValidQr), message())
        // a link to another site that only names a known address is not one of them
        scan("https://www.example.org/wandelen?van=https://www.trailhub.example/nl/webservices/challenge/8")
        assertEquals(s(R.string.notValidQr), message())
        scan("https://www.example.org/wandelen?van=https://www.trailhub.example/zcard/qr/AVB01")
        assertEquals(s(R.string.notValidQr), message())
        // A cancelled scan.
        scan(null)
        assertEquals(s(R.string.eroorQrOmport1), message())

        // online, but the service out of reach: each download says it failed and closes its loader
        server.stop()
        scan("https://www.trailhub.example/zcard/qr/AVB01")
        assertEquals(s(R.string.zcardError), message())
        scan("https://tools.routeservice.example/webservices/qr/9002")
        answer("Driehoek")
        assertEquals(s(R.string.errorImportRoutePro), message())
        scan("https://www.trailhub.example/nl/webservices/challenge/7")
        answer("KLAS7")
        assertEquals(s(R.string.errorImortChallenge), message())
        // After the three failed downloads, no loader is left open.
        assertFalse(loaderShowing())
    }

    // ------------------------------------------------------------------ J15-J20 start tab

    private fun startTab(home: BottomNavigationActivity): View = waitFor { home.supportFragmentManager.findFragmentByTag("StartFragment")?.view }

    @Test
    fun plannerButtonOpensThePlanner() {
        val home = home()
        startTab(home).findViewById<Button>(R.id.openHikeRoutePlanner).performClick()
        // next is given the screen class the button should have started.
        val planner = next(home, RouteplannerActivity::class.java)
        assertEquals(s(R.string.titleWandelrouteplanner), planner.intent.getStringExtra("title"))
    }

    @Test
    fun myRoutesButtonOpensMyRoutes() {
        val home = home()
        startTab(home).findViewById<Button>(R.id.openMyRoutes).performClick()
        val routes = next(home, MyRoutesActivity::class.java)
        assertEquals(s(R.string.mijn_wandelroutes), routes.intent.getStringExtra("title"))
    }

    @Test
    fun searchButtonOpensRouteSearch() {
        val home = home()
        startTab(home).findViewById<Button>(R.id.searchRoutes).performClick()
        val search = next(home, SearchRoutesActivity::class.java)
        assertEquals(s(R.string.zoek_wan), search.intent.getStringExtra("title"))
    }

    @Test
    fun challengesButtonOpensTheChallengesWhenOnline() {
        val home = home()
        // Offline, the challenges button only shows the viewChallengesNoInternet message.
        offline()
        startTab(home).findViewById<Button>(R.id.challenges).performClick()
        assertEquals(s(R.string.viewChallengesNoInternet), message())
        online()
        startTab(home).findViewById<Button>(R.id.challenges).performClick()
        next(home, ChallengeGroupsActivity::class.java)
    }

    @Test
    fun subscriptionButtonShowsTheStateAndOpensTheSubscription() {
        val home = home()
        // Before any subscription, the card says noSubscription and the button offers
        // becomeSubscriber.
        assertEquals(s(R.string.noSubscription), startTab(home).findViewById<TextView>(R.id.subscriptionStart).text.toString())
        assertEquals(s(R.string.becomeSubscriber), startTab(home).findViewById<Button>(R.id.subscribe).text.toString())
        startTab(home).findViewById<Button>(R.id.subscribe).performClick()
        next(home, SubscriptionActivity::class.java)

        // subscribed on the website; the profile tab refreshes the user
        server.setSubscriptionEnd("an@example.be", System.currentTimeMillis() + 86_400_000L)
        // The profile tab's refresh stores the new end date. Back on the start tab, the card shows
        // the stored state.
        tab(home, R.id.navigation_profile)
        waitFor { home.supportFragmentManager.findFragmentByTag("DataFragment")?.view }
        tab(home, R.id.navigation_home)
        waitFor { (startTab(home).findViewById<TextView>(R.id.subscriptionStart).text.toString() == s(R.string.hasSubscription)) }
        assertEquals(s(R.string.myAbo), startTab(home).findViewById<Button>(R.id.subscribe).text.toString())
    }

    @Test
    fun leavingTheStartTabBeforeItsCardLoadsIsHarmless() {
        // signedIn and not home(): the start-up sync and the start tab's card are still loading.
        val home = signedIn(server)
        // the start tab again and at once another tab, before the start tab's challenge card has loaded
        tab(home, R.id.navigation_import)
        tab(home, R.id.navigation_home)
        // Runs the pending fragment swap at once, so the start fragment is gone before its card
        // data arrives.
        home.supportFragmentManager.executePendingTransactions()
        tab(home, R.id.navigation_import)
        home.supportFragmentManager.executePendingTransactions()
        // Once the sync is done, the import tab must still be in place, unharmed by the late card.
        waitFor { Helper.getLastSyncMyRoutes(app) > 0 && !loaderShowing() }
        assertTrue(home.supportFragmentManager.findFragmentByTag("ImportFragment")!!.isAdded)
    }

    @Test
    fun latestChallengeCardShowsTheNewestGroup() {
        // signedIn, so the card can be seen empty before the first sync.
        val home = signedIn(server)
        // before the first sync there is none
        waitFor { startTab(home).findViewById<View>(R.id.lastChallengeEmpty).visibility == View.VISIBLE }
        // The empty card's placeholder name.
        assertEquals("PlayRoutes", startTab(home).findViewById<TextView>(R.id.routenameEmpty).text.toString())
        waitFor { startTab(home).findViewById<View>(R.id.lastChallenge).visibility == View.VISIBLE }
        val card = startTab(home)
        assertEquals(View.GONE, card.findViewById<View>(R.id.lastChallengeEmpty).visibility)
        // group 8 was stored last
        assertEquals("Demerstreek Zichem", card.findViewById<TextView>(R.id.routename).text.toString())
        assertEquals("Zichem", card.findViewById<TextView>(R.id.routeregion).text.toString())
        // The counts of group 8: one route and three challenges.
        assertEquals("1 routes", card.findViewById<TextView>(R.id.nrRoutes).text.toString())
        assertEquals("3 challenges", card.findViewById<TextView>(R.id.nrChallenges).text.toString())
        // createdFromResId shows which drawable the lock image was made from.
        assertEquals(R.drawable.ic_locked, shadowOf(card.findViewById<ImageView>(R.id.lockChallenge).drawable).createdFromResId)
        card.findViewById<View>(R.id.lastChallenge).performClick()
        next(home, ChallengeGroupsActivity::class.java)
    }

    // ------------------------------------------------------------------ J21 import by route code

    /** Shares [nodes] through the app's share call (as the planner does) and gives the route code. */
    private fun share(home: Activity, nodes: String, distance: Double): String {
        var shared: ShareResult? = null
        // The callback's ShareResult carries the route code that the import tab accepts.
        AsyncTasks.shareRoute(0, Helper.getUserData(app)!!.id, nodes, distance, app, home, false, "") { shared = it }
        return waitFor { shared }.routeId
    }

    private fun importCode(home: BottomNavigationActivity, code: String) {
        tab(home, R.id.navigation_import)
        val page = waitFor { home.supportFragmentManager.findFragmentByTag("ImportFragment")?.view }
        page.findViewById<EditText>(R.id.routeCode).setText(code)
        page.findViewById<Button>(R.id.importRouteCode).performClick()
    }

    /**
     * Opens the database through DbHelper, reads the route by id and closes the database again.
     * The result can be null.
     */
    private fun savedRoute(id: Int) = DbHelper(app, "SavedRoutes").run { openOrCreateDb(); getLocalSavedRouteById(id).also { close() } }

    /** A free route shared by someone and imported here by its code; its control code. */
    private fun importFreeRoute(home: BottomNavigationActivity): String {
        // FREE holds coordinates rather than nodes, so its code imports as a saved route and opens
        // its details.
        importCode(home, share(home, FREE, 1.24))
        val details = started(home)
        assertEquals(RouteDetailsActivity::class.java.name, details.component!!.className)
        // The control code is what the server later lists among the user's routes.
        return savedRoute(details.getIntExtra("routeId", 0))!!.controlcode!!
    }

    @Test
    fun importByRouteCode() {
        val home = home()
        // A node route and a free route, shared first so that both codes exist on the server.
        val nodeCode = share(home, "101-102-103-108", 2.1)
        val freeCode = share(home, FREE, 1.24)

        // The empty code and the short code get roueCodeNotValid. The well-formed but unknown code
        // gets routeCodeInvalid.
        importCode(home, "")
        assertEquals(s(R.string.roueCodeNotValid), message())
        importCode(home, "AB12")
        assertEquals(s(R.string.roueCodeNotValid), message())
        importCode(home, "ZZZZ9999")
        assertEquals(s(R.string.routeCodeInvalid), message())

        importCode(home, nodeCode)
        started(home).let {
            assertEquals(RouteplannerActivity::class.java.name, it.component!!.className)
            assertEquals("101-102-103-108", it.getStringExtra("fetchcodeRoute"))
        }
        // Spaces around the code are accepted.
        importCode(home, " $freeCode ")
        started(home).let {
            assertEquals(RouteDetailsActivity::class.java.name, it.component!!.className)
            val route = savedRoute(it.getIntExtra("routeId", 0))
            // The distance given to share comes back in the saved route.
            assertEquals(1.24, route!!.distance, 1e-9)
        }

        // This code asks for a name first; then the server doesn't know it.
        importCode(home, "prowk4711")
        answer("Mijn pro route")
        assertEquals(s(R.string.routeCodeInvalid), message())

        // Offline, even a valid code gives routecodeNoInternet.
        offline()
        importCode(home, nodeCode)
        assertEquals(s(R.string.routecodeNoInternet), message())
    }

    companion object {
        /**
         * Three latitude-longitude pairs as a JSON array, shared as a route without nodes.
         */
        const val FREE = "[[51.0301,4.9702],[51.0335,4.9751],[51.0289,4.9794]]"
    }
}
