/*
 * Drives the route details screen as a signed-in user reaches it under Robolectric: from the
 * search screen through a suggested route's details, from My routes, from a scanned QR code, or
 * from a direct intent. Each test signs in against the rule's server. It then clicks buttons found
 * by their visible text and presses dialog buttons found by id. It checks the outcome through
 * started intents, shown dialogs, map annotations and the local SavedRoutes database. The helpers
 * build on one another: click, press, dialog and message act and read, while suggestedOnMap, save,
 * subscribe and share chain these into the multi-screen steps that several tests reuse. A
 * subscription set on the server reaches the app only after subscribe switches to the profile tab,
 * so tests that need one call subscribe before opening a route.
 */
package be.misano

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.zxing.client.android.Intents
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Route details (issue 9): the route's map, save, offline map, elevation, share, planner, node list, directions, navigation. */
@RunWith(RobolectricTestRunner::class)
class RouteDetailsTest {
    /**
     * JUnit makes a new instance of the class per test, so each test gets its own rule and server;
     * sharedRoutes, setSubscriptionEnd and stop are read or driven below.
     */
    @get:Rule val standIn = StandIn()

    /**
     * A getter, not a stored value, so each use asks Robolectric for the application of the test
     * now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The account whose subscription end subscribe sets; it must name the signed-in user, or
     * Helper.hasSubscription never turns true and subscribe keeps waiting.
     */
    private val email = "an@example.be"
    /**
     * Node string of suggested route 301 as the app stores and passes it: seven node numbers that
     * start and end on 101, so six segments; drawn nodes, saved fetchcodes and intent extras are
     * all compared with it.
     */
    private val route301 = "101-102-103-108-107-106-101"

    /**
     * Flattens a view tree depth first, parent before children, so click can search every widget
     * of a window; a layout holding a button and a frame with a text yields [layout, button,
     * frame, text].
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The button of [screen] that shows [text] (the layouts' buttons carry no ids). */
    private fun click(screen: Activity, text: String) = views(screen.window.decorView).filterIsInstance<Button>().first { it.text == text }.performClick()

    /** The dialog shown last once it shows the view [id] (a loader may show before it). */
    private fun dialog(id: Int): Dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(id) != null } }

    /** The button [id] of the dialog showing it pressed. */
    private fun press(id: Int) = dialog(id).findViewById<Button>(id).performClick()

    /** The text of the one-button message showing. */
    private fun message(): String = dialog(R.id.messageOneButtonDialog).findViewById<TextView>(R.id.messageOneButtonDialog).text.toString()

    /** The user's subscription set on the server, then the user refreshed as the app does (profile tab). */
    private fun subscribe(home: BottomNavigationActivity) {
        // Thirty days ahead in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000, above Int's
        // 2,147,483,647, which is why the first factor is a Long.
        standIn.server.setSubscriptionEnd(email, System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        // Selecting the profile tab makes the app refresh the user from the server; without this
        // step the new end date never reaches the local state.
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_profile
        // Blocks until the refreshed subscription is stored locally, so the paywall checks made
        // later in the test see it.
        waitFor { Helper.hasSubscription(app) }
    }

    /** A suggested route opened on the map as a user does: search screen (catalogue download), its details, "Show on map". */
    private fun suggestedOnMap(routeId: Int = 301): RouteDetailsActivity {
        launch(SearchRoutesActivity::class.java)
        // The search screen fills SavedRoutes with the catalogue in the background; the details
        // open only once route routeId can be read back in "nl", and the helper is closed on each
        // poll so no connection is left open.
        waitFor { DbHelper(app, "SavedRoutes").run { openOrCreateDb(); getSuggestedRouteById(routeId, "nl").also { close() } } }
        // The details screen receives the route only through the routeId extra.
        val details = launch(SuggestedRouteDetailsActivity::class.java, Intent(app, SuggestedRouteDetailsActivity::class.java).putExtra("routeId", routeId))
        click(details, "Show on map")
        val route = next(details, RouteDetailsActivity::class.java)
        // A non-empty distance text is the sign that the route has loaded; the callers' asserts
        // read the toolbar, annotations and route field right after this.
        waitFor { route.txtDistanceRoute!!.text.isNotEmpty() }
        return route
    }

    /** The shown route saved under [name] through the save button and its name dialog. */
    private fun save(route: RouteDetailsActivity, name: String) {
        // The save button opens the name input dialog; its second button confirms, and its first
        // cancels, as saveRoute shows.
        route.findViewById<ImageButton>(R.id.ImageButtonListSave).performClick()
        dialog(R.id.inputDialog).findViewById<EditText>(R.id.inputDialog).setText(name)
        press(R.id.buttonTwoButton2InputDialog)
        // Saving counts as done once the toolbar shows the new name, so callers can query the
        // database or open My routes straight away.
        waitFor { route.toolBar!!.title == name }
    }

    /**
     * Waits for the activity to start another one and returns that intent; the shadow hands each
     * started intent out once, so two calls in a row read two separate launches.
     */
    private fun started(from: Activity): Intent = waitFor { shadowOf(from).nextStartedActivity }

    @Test
    fun routeOnMap() {
        signedIn(standIn.server)
        val route = suggestedOnMap()
        // The name of suggested route 301.
        assertEquals("Abdijwandeling", route.toolBar!!.title)
        // The stored 4.257 km (see saveRoute) is shown rounded to one decimal.
        assertEquals("4.3 km", route.txtDistanceRoute!!.text.toString())
        // six segments drawn as lines, the seven nodes as symbols (start and end are node 101), start and stop marked
        assertEquals(6, route.lineManagerTracks.annotations.size())
        // Node symbols are read in the key order of the annotation array; joined with dashes they
        // must spell the whole route, including 101 at both ends.
        val nodes = route.symbolManagerNodes.annotations
        assertEquals(route301, (0 until nodes.size()).joinToString("-") { nodes.valueAt(it).data!!.asInt.toString() })
        val markers = route.symbolManagerBetween.annotations
        // Exactly two route markers, start then stop, are drawn apart from the node symbols.
        assertEquals(listOf("startRoute", "stopRoute"), (0 until markers.size()).map { markers.valueAt(it).iconImage })
    }

    @Test
    fun saveRoute() {
        signedIn(standIn.server)
        val route = suggestedOnMap()
        // A suggested route that is not saved yet shows the save button.
        assertEquals(View.VISIBLE, route.saveButton!!.visibility)
        route.saveButton!!.performClick()
        // the name dialog offers the route's name; cancel saves nothing
        assertEquals("Abdijwandeling", dialog(R.id.inputDialog).findViewById<EditText>(R.id.inputDialog).text.toString())
        // Cancelling first checks that the dialog stores nothing; the save that follows must still
        // work.
        press(R.id.buttonTwoButton1InputDialog)
        save(route, "Abdij met An")
        // After saving, the button is hidden with INVISIBLE, which keeps its place in the layout.
        assertEquals(View.INVISIBLE, route.saveButton!!.visibility)
        // Read straight from SavedRoutes, not from the screen, and closed before the asserts so a
        // failing assert leaves no open database.
        val db = DbHelper(app, "SavedRoutes").apply { openOrCreateDb() }
        val saved = db.getLocalSavedRouteById(route.route!!.id)!!
        db.close()
        assertEquals("Abdij met An", saved.name)
        assertEquals(route301, saved.fetchcode)
        // The stored distance stays unrounded: 4.257 km within 0.001, while the screen shows 4.3
        // km.
        assertEquals(4.257, saved.distance, 0.001)
    }

    /** The first route on the saved (0) or offline (1) tab of My routes tapped; the details it opens. */
    private fun openFromMyRoutes(myRoutes: MyRoutesActivity, tab: Int): RouteDetailsActivity {
        // Tab 0 lists its routes in recyclerView and tab 1 in rvSavedRoutes, so the id below
        // follows the tab number.
        myRoutes.findViewById<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.select()
        val id = if (tab == 0) R.id.recyclerView else R.id.rvSavedRoutes
        // Waits until that tab's list exists and holds at least one row.
        val list = waitFor { myRoutes.findViewById<RecyclerView>(id)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        // Measured and laid out by hand at 1080×1800 so that the first row exists as a child view
        // that can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1800)
        list.getChildAt(0).performClick()
        val route = next(myRoutes, RouteDetailsActivity::class.java)
        waitFor { route.txtDistanceRoute!!.text.isNotEmpty() }
        return route
    }

    @Test
    fun offlineMap() {
        val home = signedIn(standIn.server)
        // Offline maps need a subscription; without one the button opens the paywall (see
        // paywallRules).
        subscribe(home)
        val suggested = suggestedOnMap()
        // not for a route that is not saved yet
        click(suggested, "Download map")
        assertEquals(app.getString(R.string.noOfflineSuggested), message())
        press(R.id.buttonOneButtonDialog)
        // Saved under a new name so that it shows on My routes' saved tab.
        save(suggested, "Abdij offline")

        val myRoutes = launch(MyRoutesActivity::class.java)
        val route = openFromMyRoutes(myRoutes, 0)
        assertEquals("Abdij offline", route.toolBar!!.title)
        // not without Wi-Fi
        click(route, "Download map")
        assertEquals(app.getString(R.string.noWifiOfflineDownload), message())
        press(R.id.buttonOneButtonDialog)

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A capabilities object with Wi-Fi transport, set on the active network, so the next click
        // passes the Wi-Fi check.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        click(route, "Download map")
        // offlineAvailable turns true once the region download ends; the buttons then swap, with
        // the offline marker shown and the download button gone.
        waitFor { route.offlineAvailable }
        assertEquals(View.VISIBLE, route.btnOfflineAvaliable!!.visibility)
        assertEquals(View.GONE, route.btnDownloadOfflineMaps!!.visibility)
        // The offline manager lists its regions through an asynchronous callback that fills this
        // list, which is polled below; errors are ignored here.
        val regions = ArrayList<OfflineRegion>()
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) { regions.addAll(offlineRegions) }
            override fun onError(error: String) {}
        })
        waitFor { regions.isNotEmpty() }
        // single() also checks that exactly one region was made; its metadata is JSON whose
        // "Ostbelgien" key holds the route's controlcode.
        assertEquals(route.route!!.controlcode, JSONObject(String(regions.single().metadata)).getString("Ostbelgien"))
        // back: My routes counts the route on its offline tab, which opens it as offline
        route.onBackPressed()
        shadowOf(myRoutes).receiveResult(route.intent, Activity.RESULT_OK, shadowOf(route).resultIntent)
        val tabs = myRoutes.findViewById<TabLayout>(R.id.tab_layout)
        // The offline tab title carries a count, here 1, once My routes has reloaded after the
        // result.
        waitFor { tabs.getTabAt(1)!!.text == app.getString(R.string.myRoutesTabOffline, 1) }
        // Opening the route from tab 1 starts the details in offline mode.
        val offline = openFromMyRoutes(myRoutes, 1)
        assertTrue(offline.offlineAvailable)
        assertEquals(View.VISIBLE, offline.btnOfflineAvaliable!!.visibility)
    }

    @Test
    fun elevationProfile() {
        val home = signedIn(standIn.server)
        subscribe(home)
        val route = suggestedOnMap()
        click(route, "Elevation")
        // The elevation dialog loads a web view; the test reads the URL it was last given instead
        // of rendering it.
        val webView = dialog(R.id.webviewElevation).findViewById<WebView>(R.id.webviewElevation)
        val url = shadowOf(webView).lastLoadedUrl
        // The URL must lie under the elevation webservice path with a lowercase hex segment and
        // the fixed last segment; the message argument prints the actual URL when it does not
        // match.
        assertTrue(url, url.matches(Regex("https://apps\\.trailservice\\.example/nl/0/none/webservices/elevation/[0-9a-f]+/174a70")))
        // The URL is fetched with a plain HttpURLConnection and must answer 200 with a page
        // containing an SVG.
        val page = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, page.responseCode)
        assertTrue(page.inputStream.reader().readText().contains("<svg"))
        press(R.id.buttonCloseElevation)
        // The close button dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // the service unreachable: the user is told, the loader goes
        standIn.server.stop()
        click(route, "Elevation")
        assertEquals(app.getString(R.string.elevationError), message())
    }

    /** The shown route shared: confirmed in the dialog, the share screen that opens. */
    private fun share(route: RouteDetailsActivity): ShareActivity {
        click(route, "Share")
        // The first button of the share confirmation shares; shareRoute uses the second one to
        // decline.
        press(R.id.buttonTwoButton1Dialog)
        return next(route, ShareActivity::class.java)
    }

    @Test
    fun shareRoute() {
        signedIn(standIn.server)
        val route = suggestedOnMap()
        // "no" shares nothing
        click(route, "Share")
        // Declining shares nothing, so after the next share sharedRoutes must hold a single entry.
        press(R.id.buttonTwoButton2Dialog)
        val screen = share(route)
        // single() also fails if the declined share was sent as well.
        val shared = standIn.server.sharedRoutes.single()
        assertEquals(route301, shared.nodes)
        assertEquals(4.257, shared.distance, 0.001)
        // The toolbar title joins the route name and its rounded distance.
        assertEquals("Abdijwandeling - 4.3 km", screen.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolBar).title)
        assertEquals(shared.code, screen.findViewById<TextView>(R.id.inputCode).text.toString())
        // The link is the share URL for the "nl" locale followed by the code the server returned.
        assertEquals("https://service.example/nl/share/${shared.code}", screen.findViewById<TextView>(R.id.inputLink).text.toString())
        // the QR image the server made for the code, loaded in place of the placeholder
        val qr = screen.findViewById<ImageView>(R.id.qrcode)
        // (Picasso hands its results over in 200 ms batches on the looper clock)
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); qr.drawable?.javaClass?.simpleName == "PicassoDrawable" }
    }

    @Test
    fun shareScreen() {
        signedIn(standIn.server)
        val screen = share(suggestedOnMap())
        val code = standIn.server.sharedRoutes.single().code
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy code puts the bare code on the clipboard and confirms it with a message.
        click(screen, "Copy code")
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.codeCopied), message())
        click(screen, "Copy link")
        assertEquals("https://service.example/nl/share/$code", clipboard.primaryClip!!.getItemAt(0).text.toString())
        click(screen, "Mail code")
        // The mail buttons start an intent whose EXTRA_INTENT is the SENDTO intent; its data is
        // decoded before searching so that URI encoding cannot hide the code.
        val mail = started(screen).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(Uri.decode(mail.dataString).contains(code))
        click(screen, "Mail link")
        assertTrue(Uri.decode(started(screen).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString).contains("/share/$code"))
        // The last share button needs INTERNET granted in the shadow before it starts its
        // activity.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        click(screen, "Share on Facebook")
        assertEquals("com.facebook.FacebookActivity", started(screen).component!!.className)
    }

    @Test
    fun openInPlanner() {
        signedIn(standIn.server)
        val route = suggestedOnMap()
        click(route, "Route planner")
        // The planner receives the route through the fetchcodeRoute extra and its title through
        // title.
        val planner = started(route)
        assertEquals(RouteplannerActivity::class.java.name, planner.component!!.className)
        assertEquals(route301, planner.getStringExtra("fetchcodeRoute"))
        assertEquals(app.getString(R.string.titleWandelrouteplanner), planner.getStringExtra("title"))
        // opened from a suggested route (source "routeplanner"): the details close
        assertTrue(route.isFinishing)
        // the planner shows the route's seven nodes and six segments
        val opened = launch(RouteplannerActivity::class.java, planner)
        // Six added segments match the six links of route 301; the node ids in clickedNodes must
        // give the same string.
        waitFor { opened.addedSegments.size == 6 }
        assertEquals(route301, opened.clickedNodes.joinToString("-") { it.properties.id.toString() })
    }

    @Test
    fun nodeList() {
        signedIn(standIn.server)
        val route = suggestedOnMap()
        click(route, "Node list")
        val list = next(route, NodeListActivity::class.java)
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view_nodelist)
        // One row per node of route 301, the repeated start included: 7.
        waitFor { recycler.adapter?.itemCount == 7 }
        // A 5000 px height lays out all seven rows as children at once; at a smaller height rows
        // beyond the visible area would not be created.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 5000)
        val distances = (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.nodedistance).text.toString() }
        assertEquals(7, distances.size)
        // Distances add up from the start: 0.0 km at the first node and the route's 4.3 km at the
        // last.
        assertEquals("0.0 km", distances.first())
        assertEquals("4.3 km", distances.last())
        // Never decreasing: the list must equal itself sorted numerically after " km" is removed.
        assertEquals(distances, distances.sortedBy { it.removeSuffix(" km").toDouble() })
    }

    @Test
    fun directionsToStart() {
        signedIn(standIn.server)
        val route = suggestedOnMap()
        val start = route.route!!
        // Google Maps not installed: its store page opens; Waze installed: it navigates to the start
        val waze = "https://www.waze.com/ul?ll=${start.latitude},${start.longitude}&navigate=yes&zoom=15"
        // Only the store page resolves for the maps app, so choosing it falls back to the store;
        // the other navigation app resolves only for its own package and URL.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")), ResolveInfo())
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(waze)).setPackage("com.waze"), ResolveInfo())
        // With checkActivities on, startActivity fails for intents that nothing resolves, so only
        // the two registered intents can start.
        shadowOf(app).checkActivities(true)
        click(route, "To start")
        // The first dialog button picks the maps app.
        press(R.id.buttonTwoButton1Dialog)
        assertEquals("market://details?id=com.google.android.apps.maps", started(route).dataString)
        click(route, "To start")
        // The second button picks the other app, which receives its link with the start's
        // coordinates.
        press(R.id.buttonTwoButton2Dialog)
        val navigate = started(route)
        assertEquals("com.waze", navigate.`package`)
        assertEquals(waze, navigate.dataString)
    }

    @Test
    fun startNavigation() {
        val home = signedIn(standIn.server)
        subscribe(home)
        val route = suggestedOnMap()
        // GPS off: the user is asked to turn it on
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // GPS provider switched off in the shadow location manager.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        click(route, "Navigate")
        assertEquals(app.getString(R.string.noGPSOn), message())
        press(R.id.buttonOneButtonDialog)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // no location permission yet: asked, granted, background location declined
        click(route, "Navigate")
        assertEquals(app.getString(R.string.askGpsPermission), message())
        press(R.id.buttonOneButtonDialog)
        // Only fine location is requested at this step.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(route).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric shows no permission dialog, so the grant is made in the shadow and the
        // result is delivered by hand.
        route.onRequestPermissionsResult(4, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The second button of the dialog that follows declines background location; navigation
        // then starts online.
        press(R.id.buttonTwoButton2Dialog)
        val online = started(route)
        assertEquals(NavigationActivity::class.java.name, online.component!!.className)
        assertEquals(route301, online.getStringExtra("fetchcodeRoute"))
        assertEquals("routedetail", online.getStringExtra("source"))
        // A default of true makes the assert fail if the extra is missing, not just if it is true.
        assertFalse(online.getBooleanExtra("offline", true))

        // a saved route with an offline map (My routes' offline tab): offline or online is asked
        save(route, "Abdij")
        // Opened directly with the id of the route just saved and offline set to true.
        val offlineRoute = launch(RouteDetailsActivity::class.java, Intent(app, RouteDetailsActivity::class.java)
            .putExtra("routeId", route.route!!.id).putExtra("offline", true))
        waitFor { offlineRoute.txtDistanceRoute!!.text.isNotEmpty() }
        assertEquals(View.VISIBLE, offlineRoute.btnOfflineAvaliable!!.visibility)
        click(offlineRoute, "Navigate")
        // With an offline map the dialog asks offline or online; the first button chooses offline.
        press(R.id.buttonTwoButton1Dialog)
        val offline = started(offlineRoute)
        assertEquals(NavigationActivity::class.java.name, offline.component!!.className)
        // A default of false here, for the same reason as the online check above.
        assertTrue(offline.getBooleanExtra("offline", false))
    }

    /** ActivityGetDirections as RouteDetailsActivity starts it (for its test account). */
    private fun getDirections(fetchcode: String) = launch(ActivityGetDirections::class.java, Intent(app, ActivityGetDirections::class.java)
        .putExtra("fetchcodeRoute", fetchcode).putExtra("source", "routedetail").putExtra("offline", false))

    @Test
    fun downloadVoiceInstructions() {
        signedIn(standIn.server)
        // a route the network cannot join: no instructions, the screen closes
        val wrong = getDirections("101-999")
        click(wrong, "Download instructions")
        assertEquals(app.getString(R.string.errorTurnTurn), message())
        press(R.id.buttonOneButtonDialog)
        // After the error is confirmed, the screen finishes.
        assertTrue(wrong.isFinishing)
        // A failed download leaves voice navigation off.
        assertFalse(Helper.useVoiceNav(app))

        val screen = getDirections("101-102-107-106")
        click(screen, "Download instructions")
        val nav = started(screen)
        assertEquals(NavigationActivity::class.java.name, nav.component!!.className)
        assertEquals("101-102-107-106", nav.getStringExtra("fetchcodeRoute"))
        assertEquals("routedetail", nav.getStringExtra("source"))
        // The instructions travel as a JSON array string; there must be more than three, and the
        // last one's direction must be "arrive".
        val instructions = JSONArray(nav.getStringExtra("instructions"))
        assertTrue(instructions.length() > 3)
        assertEquals("arrive", instructions.getJSONObject(instructions.length() - 1).getString("direction"))
        // A successful download switches voice navigation on.
        assertTrue(Helper.useVoiceNav(app))
    }

    @Test
    fun navigateWithoutInstructions() {
        // Runs without signing in; starting without instructions needs nothing from the server.
        val screen = getDirections(route301)
        assertEquals(app.getString(R.string.turnturntitle), screen.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolBar).title)
        click(screen, "Start navigation")
        val nav = started(screen)
        assertEquals(NavigationActivity::class.java.name, nav.component!!.className)
        assertEquals(route301, nav.getStringExtra("fetchcodeRoute"))
        // Without a download, no instructions extra is sent.
        assertNull(nav.getStringExtra("instructions"))
    }

    @Test
    fun help() {
        val groups = launch(ChallengeGroupsActivity::class.java)
        groups.findViewById<View>(R.id.btnMoreInfo).performClick()
        val help = next(groups, HelpActivity::class.java)
        assertEquals(app.getString(R.string.defChallenges), help.findViewById<TextView>(R.id.help_title).text.toString())
        // The help text is compared as plain text after Helper.fromHtml.
        assertEquals(Helper.fromHtml(app.getString(R.string.help_start)).toString(), help.findViewById<TextView>(R.id.help_txt).text.toString())
        click(help, "Close")
        assertTrue(help.isFinishing)
    }

    @Test
    fun noSubscription() {
        signedIn(standIn.server)
        val route = suggestedOnMap()
        // Without subscribe, Navigate on route 301 opens the paywall instead of navigation.
        click(route, "Navigate")
        val paywall = next(route, NoSubscriptionActivity::class.java)
        assertEquals(app.getString(R.string.prTitle), paywall.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolBar).title)
        assertEquals(app.getString(R.string.navAbo1), paywall.findViewById<TextView>(R.id.abo_trap_title).text.toString())
        assertEquals(app.getString(R.string.navAbo2), paywall.findViewById<TextView>(R.id.abo_trap_text).text.toString())
        click(paywall, "More info")
        assertEquals(SubscriptionActivity::class.java.name, started(paywall).component!!.className)
        // More info starts the subscription screen and closes the paywall.
        assertTrue(paywall.isFinishing)
    }

    @Test
    fun paywallRules() {
        signedIn(standIn.server)
        val route = suggestedOnMap()
        // without a subscription: offline map and elevation open the paywall with their own texts
        click(route, "Download map")
        // The paywall intent carries a TITLE extra chosen per feature; each click's intent is
        // taken with started.
        assertEquals(app.getString(R.string.offlineSub1), started(route).getStringExtra("TITLE"))
        click(route, "Elevation")
        assertEquals(app.getString(R.string.elevationTitle), started(route).getStringExtra("TITLE"))
        // a route over an unsigned node (114) is navigated without one: next comes the location permission
        val unsigned = suggestedOnMap(303)
        click(unsigned, "Navigate")
        assertEquals(app.getString(R.string.askGpsPermission), message())
        // No paywall was started; the permission prompt came first.
        assertNull(shadowOf(unsigned).nextStartedActivity)
    }

    @Test
    fun coordinateRouteRules() {
        // a free (coordinate) route: QR route 9002 scanned on the import tab and saved
        val home = signedIn(standIn.server)
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_import
        // The scanner button appears once the import tab's content is shown.
        waitFor { home.findViewById<View>(R.id.openQrCodeScanner) }.performClick()
        val scan = shadowOf(home).nextStartedActivity
        // The scanner's result is fed back under the ZXing result key, holding the QR route URL.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "https://tools.routeservice.example/webservices/qr/9002"))
        // Importing asks for a name before the route opens.
        dialog(R.id.inputDialog).findViewById<EditText>(R.id.inputDialog).setText("Driehoek")
        press(R.id.buttonTwoButton2InputDialog)
        val route = next(home, RouteDetailsActivity::class.java)
        waitFor { route.txtDistanceRoute!!.text.isNotEmpty() }
        assertEquals("Driehoek", route.toolBar!!.title)
        // A coordinate route is drawn as lines but has no node symbols; its start and stop markers
        // are compared as a set because their order is not checked.
        assertTrue(route.lineManagerTracks.annotations.size() > 0)
        val markers = route.symbolManagerBetween.annotations
        assertEquals(setOf("startRoute", "stopRoute"), (0 until markers.size()).map { markers.valueAt(it).iconImage }.toSet())
        assertEquals(0, route.symbolManagerNodes.annotations.size())
        // no planner and no node list for it
        click(route, "Route planner")
        assertEquals(app.getString(R.string.trackNoRoutePlanner), message())
        press(R.id.buttonOneButtonDialog)
        click(route, "Node list")
        assertEquals(app.getString(R.string.listNodeNodes), message())
        // Neither refusal starts another screen.
        assertNull(shadowOf(route).nextStartedActivity)
    }
}
