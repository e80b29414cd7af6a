/*
 * Robolectric tests of searching the suggested-route catalogue, from the home screen's search
 * button through to the results list, the map tab and the route details. searchScreen opens the
 * search screen and waits until the catalogue has loaded, which is shown by the 1-5 km range
 * label. Each test builds on it to search by keyword, place or position and then walks on with
 * next. The tests also check the app's state directly: they read and edit the SavedRoutes.db table
 * behind the catalogue and set the last-sync time through Helper. Dialog messages are read from
 * the latest dialog, and buttons with no id are found by their text.
 */
package be.misano

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import be.misano.infrastructure.Helper
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import java.time.Duration
import me.relex.circleindicator.CircleIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SuggestedRoutesTest {
    @get:Rule val standIn = StandIn()

    private val app get() = RuntimeEnvironment.getApplication()

    /** The search screen as a user opens it: the home screen's search button, then the catalogue loaded (range 1-5 km). */
    private fun searchScreen(home: BottomNavigationActivity = signedIn(standIn.server)): SearchRoutesActivity {
        home.findViewById<Button>(R.id.searchRoutes).performClick()
        val search = next(home, SearchRoutesActivity::class.java)
        // The range label only reaches 1-5 km once the catalogue is in; the default home lets a
        // test sign in fresh, while passing home reuses one session.
        waitFor { search.findViewById<TextView>(R.id.searchDistanceChosen).text.toString() == "Distance: 1 km - 5 km" }
        return search
    }

    /**
     * The database the app stores the downloaded catalogue in, opened by name so the tests can
     * read and change its rows.
     */
    private fun savedRoutesDb() = app.openOrCreateDatabase("SavedRoutes.db", Context.MODE_PRIVATE, null)

    /**
     * Gives the stored route ids in ascending order; each list element moves the cursor to its own
     * row.
     */
    private fun storedRoutes(): List<Int> = savedRoutesDb().use { db ->
        db.rawQuery("SELECT _id FROM suggested_routes ORDER BY _id", null).use { c -> List(c.count) { c.moveToPosition(it); c.getInt(0) } }
    }

    /** The text of the message dialog on top, if any. */
    private fun message(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.messageOneButtonDialog)?.text?.toString()

    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonOneButtonDialog).performClick()

    /** Clicks the button that shows [text] (the layouts give these buttons no id). */
    private fun click(screen: Activity, text: String) {
        val found = arrayListOf<View>()
        screen.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches any view whose text contains the given text, ignoring case.
        // single then requires exactly one Button among those matches.
        found.single { it is Button }.performClick()
    }

    /** Searches the keyword on the search screen and returns the results screen. */
    private fun results(search: SearchRoutesActivity, keyword: String): SuggestedRoutesActivity {
        search.findViewById<EditText>(R.id.trefwoord).setText(keyword)
        click(search, "Search")
        return next(search, SuggestedRoutesActivity::class.java)
    }

    private fun title(screen: Activity) = screen.findViewById<Toolbar>(R.id.toolBar).title.toString()

    /**
     * Waits until the list exists and has laid out at least one row.
     */
    private fun list(screen: SuggestedRoutesActivity) =
        waitFor { screen.findViewById<RecyclerView>(R.id.fragment_suggested_routes)?.takeIf { it.childCount > 0 } }

    /** The names the list shows (as many as fit on the screen). */
    private fun names(screen: SuggestedRoutesActivity): List<String> =
        list(screen).let { l -> (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.routename).text.toString() } }

    @Test
    fun catalogueIsDownloadedWhenEmptyOrDueAndSetsTheRangeBar() {
        val home = signedIn(standIn.server)
        // no catalogue yet and the service unreachable: the screen says so and closes
        standIn.server.stop()
        home.findViewById<Button>(R.id.searchRoutes).performClick()
        val offline = next(home, SearchRoutesActivity::class.java)
        waitFor { message() == offline.getString(R.string.errorRouteFetch) }
        confirm()
        assertTrue(offline.isFinishing)

        // the empty table is filled; the range bar spans 2.599-4.257 km widened to whole km
        standIn.server.start()
        searchScreen(home)
        // All four routes the server offers, ids 301-304, are stored.
        assertEquals(listOf(301, 302, 303, 304), storedRoutes())

        // within two days the stored catalogue is kept as it is; after that it is downloaded again
        savedRoutesDb().use { it.execSQL("DELETE FROM suggested_routes WHERE _id = ?", arrayOf(304)) }
        searchScreen(home)
        assertEquals(listOf(301, 302, 303), storedRoutes())

        // 2881 minutes is one minute past 48 hours, so the catalogue counts as due and is fetched
        // again, and 304 returns.
        Helper.setLastSyncSuggestedRoutes(app, System.currentTimeMillis() - 2881 * 60_000L)
        searchScreen(home)
        assertEquals(listOf(301, 302, 303, 304), storedRoutes())
    }

    @Test
    fun searchByKeywordInTheDistanceRange() {
        val search = searchScreen()
        val bar = search.findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar3)
        // Each event is built at the bar's vertical middle. Pressing at the right edge takes the
        // upper thumb, and letting go at half the width sets it to the middle of 1-5 km, which is
        // 3 km.
        fun touch(action: Int, x: Float) = bar.onTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        touch(MotionEvent.ACTION_DOWN, bar.width - 1f)
        touch(MotionEvent.ACTION_UP, bar.width / 2f)
        assertEquals("Distance: 1 km - 3 km", search.findViewById<TextView>(R.id.searchDistanceChosen).text.toString())

        val results = results(search, "e")
        // With a 3 km upper limit, route 301 (4.257 km) drops out, so three routes remain.
        assertEquals("Routes (3)", title(results))
        assertEquals(listOf("Bossen van Testelt", "Demervallei Zichem", "Heidepad Averbode"), names(results))
    }

    @Test
    fun searchNearAPlacePickedByName() {
        val search = searchScreen()
        search.findViewById<TextView>(R.id.searchPlace).performClick()
        val picker = next(search, SearchPlaceActivity::class.java)
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view_search_places)
        fun type(text: String): List<String> {
            picker.findViewById<EditText>(R.id.txtSearchPlace).setText(text)
            shadowOf(Looper.getMainLooper()).idle()
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.placeName).text.toString() }
        }
        // A text that matches nothing gives a single "No places found" row.
        assertEquals(listOf("No places found"), type("xyz"))
        assertEquals(listOf("Scherpenheuvel-Zichem (3270)", "Zichem (3271)"), type("zichem"))
        assertEquals(listOf("Ramsel (2230)"), type("ram"))
        list.getChildAt(0).performClick()
        assertTrue(picker.isFinishing)
        // The picker's result is not passed back on its own here, so the test hands its result
        // code and intent to the search screen.
        shadowOf(search).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Ramsel (2230)", search.findViewById<TextView>(R.id.searchPlace).text.toString())

        click(search, "Search")
        val results = next(search, SuggestedRoutesActivity::class.java)
        // Demervallei Zichem starts more than 10 km from Ramsel; the others come nearest first
        assertEquals("Routes (3)", title(results))
        assertEquals(listOf("Heidepad Averbode", "Abdijwandeling", "Bossen van Testelt"), names(results))
    }

    @Test
    fun searchNearTheCurrentPosition() {
        val search = searchScreen()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is off at first, so the permission path ends in the no-GPS message instead of a
        // position fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        click(search, "Near my location")
        assertEquals(search.getString(R.string.askGpsPermission), message())
        confirm()
        // The permission request uses code 4, and the same code is passed back by hand below as
        // the granted answer.
        assertEquals(4, shadowOf(search).lastRequestedPermission.requestCode)
        shadowOf(search).nextStartedActivity // the system's permission dialog
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        search.onRequestPermissionsResult(4, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(search.getString(R.string.noGPSOn), message())

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click(search, "Near my location")
        // Two seconds let the location request start and the locating dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        fun fix(accuracy: Float) = shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.029; longitude = 4.981; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val locating = ShadowDialog.getLatestDialog()
        // A fix that is 60 m accurate leaves the locating dialog open; a fix that is 8 m accurate
        // ends the wait and opens the results.
        fix(60f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(locating.isShowing)
        fix(8f)
        val results = next(search, SuggestedRoutesActivity::class.java)
        // the fix is at the start of Demervallei Zichem; all four routes lie within 10 km, nearest first
        assertEquals("Routes (4)", title(results))
        // The title counts four routes, but only three rows fit on the screen.
        assertEquals(listOf("Demervallei Zichem", "Bossen van Testelt", "Heidepad Averbode"), names(results))
    }

    @Test
    fun searchWithoutKeywordOrPlaceOrWithoutResultsSaysSo() {
        val search = searchScreen()
        val keyword = search.findViewById<EditText>(R.id.trefwoord)
        // An empty keyword and one made only of spaces both count as no search parameters.
        for (typed in listOf("", "  ")) {
            keyword.setText(typed)
            click(search, "Search")
            assertEquals(search.getString(R.string.noSearchParameters), message())
        }
        // A keyword that no route matches shows the update-filters message and starts no results
        // screen.
        keyword.setText("kasteel")
        click(search, "Search")
        waitFor { message() == search.getString(R.string.updateFilters) }
        assertNull(shadowOf(search).nextStartedActivity)
    }

    @Test
    fun resultsSortInSixOrdersOnTheListOnly() {
        val results = results(searchScreen(), "e")
        assertEquals("Routes (4)", title(results))
        val menu = results.findViewById<Toolbar>(R.id.toolBar).menu
        // Runs the sort item as if picked from the toolbar menu, then reads the rows that are
        // visible.
        fun sorted(id: Int): List<String> { menu.performIdentifierAction(id, 0); return names(results) }
        // four routes, three fit on the screen; distances 4.257, 2.887, 2.642 and 2.599 km for 301-304
        assertEquals(listOf("Bossen van Testelt", "Demervallei Zichem", "Heidepad Averbode"), sorted(R.id.sort1))
        assertEquals(listOf("Abdijwandeling", "Heidepad Averbode", "Demervallei Zichem"), sorted(R.id.sort2))
        assertEquals(listOf("Abdijwandeling", "Heidepad Averbode", "Demervallei Zichem"), sorted(R.id.sort3))
        assertEquals(listOf("Bossen van Testelt", "Demervallei Zichem", "Heidepad Averbode"), sorted(R.id.sort4))
        assertEquals(listOf("Heidepad Averbode", "Demervallei Zichem", "Bossen van Testelt"), sorted(R.id.sort5))
        // sort6 is alphabetical: Abdijwandeling, Bossen, Demervallei, then Heidepad, which is off
        // screen.
        assertEquals(listOf("Abdijwandeling", "Bossen van Testelt", "Demervallei Zichem"), sorted(R.id.sort6))

        // On the map tab, sorting is refused with a message, because the sort orders apply to the
        // list only.
        results.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        menu.performIdentifierAction(R.id.sort1, 0)
        assertEquals(results.getString(R.string.sortNo), message())
    }

    @Test
    fun mapTabShowsTheResultsAndATapOpensTheDetails() {
        val results = results(searchScreen(), "e")
        results.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val mapView = waitFor { results.findViewById<MapView>(R.id.mapView) }
        var map: MapboxMap? = null
        // getMapAsync hands over the map through a callback, so the test waits until the map
        // variable is filled.
        mapView.getMapAsync { map = it }
        waitFor { map }
        // the start points of Demervallei Zichem (303) and Abdijwandeling (301)
        for ((start, name) in listOf(LatLng(51.02908, 4.98093) to "Demervallei Zichem", LatLng(51.04269, 4.96324) to "Abdijwandeling")) {
            // performMapClick returns true when the tap hits a route start, and the details screen
            // for that route then opens.
            assertTrue(map!!.performMapClick(start))
            assertEquals(name, title(next(results, SuggestedRouteDetailsActivity::class.java)))
        }
    }

    @Test
    fun detailsShowTheRouteAndItsImages() {
        val results = results(searchScreen(), "e")
        list(results).getChildAt(1).performClick()
        val details = next(results, SuggestedRouteDetailsActivity::class.java)
        fun text(id: Int) = details.findViewById<TextView>(id).text
        assertEquals("Demervallei Zichem", title(details))
        // "2.6 km" is route 303's 2.642 km shown to one decimal place.
        assertEquals("2.6 km - Zichem", text(R.id.routedistance).toString())
        assertEquals("Demerstraat 12, 3271 Zichem", text(R.id.routestart).toString())
        // the service sends "<p>Demervallei Zichem: een <b>wandelroute</b> van ...</p>": the bold is stripped
        val description = text(R.id.routedesc) as Spanned
        assertEquals("Demervallei Zichem: een wandelroute van 2.6 km vanuit Zichem.", description.toString().trim())
        // No StyleSpan is left, so the bold from the service text is really gone and not just
        // rendered as plain text.
        assertEquals(0, description.getSpans(0, description.length, StyleSpan::class.java).size)
        // Two images give two pager pages and two indicator dots.
        assertEquals(2, details.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        assertEquals(2, details.findViewById<CircleIndicator>(R.id.indicator).childCount)
        assertEquals("© Toerisme Averbode", text(R.id.copyright).toString())

        // a route whose image list is empty opens with no image and the default credit
        savedRoutesDb().use { it.execSQL("UPDATE suggested_routes SET images = ? WHERE _id = ?", arrayOf<Any>("[]", 302)) }
        list(results).getChildAt(2).performClick()
        val bare = next(results, SuggestedRouteDetailsActivity::class.java)
        assertEquals("Heidepad Averbode", title(bare))
        assertEquals(0, bare.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        assertEquals("© hikingnodes.example", bare.findViewById<TextView>(R.id.copyright).text.toString())
    }

    @Test
    fun showOnMapOpensTheUnsavedRoute() {
        val results = results(searchScreen(), "e")
        // a route over a coordinate path and one over network nodes
        for ((row, name) in listOf(0 to "Bossen van Testelt", 1 to "Demervallei Zichem")) {
            list(results).getChildAt(row).performClick()
            val details = next(results, SuggestedRouteDetailsActivity::class.java)
            click(details, "Show on map")
            val route = next(details, RouteDetailsActivity::class.java)
            // The title is checked only after the route data has arrived.
            waitFor { route.networkData }
            assertEquals(name, title(route))
            assertEquals(View.VISIBLE, route.saveButton!!.visibility)
            // A visible save button and routeId 0 mark a route that has not been saved yet.
            assertEquals(0, route.intent.getIntExtra("routeId", -1))
        }
    }

    /** Launches the screen [from] started, as [next] does, keeping each banner its ad container is given. */
    private fun <A : Activity> nextKeepingBanners(from: Activity, screen: Class<A>, banners: MutableList<View>): A {
        val intent = waitFor { shadowOf(from).nextStartedActivity }
        // create() runs on its own so the listener is attached before start, postCreate and resume
        // run. A banner added in those steps is then recorded even if it is removed again.
        val controller = Robolectric.buildActivity(screen, intent).create()
        controller.get().findViewById<ViewGroup>(R.id.adContainer).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { banners.add(child) }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        return controller.start().postCreate(null).resume().visible().get()
    }

    @Test
    fun bannerAdsAreAskedForOnlyWithoutSubscription() {
        val home = signedIn(standIn.server)
        fun banners(): List<View> {
            val banners = mutableListOf<View>()
            home.findViewById<Button>(R.id.searchRoutes).performClick()
            val search = nextKeepingBanners(home, SearchRoutesActivity::class.java, banners)
            waitFor { search.findViewById<TextView>(R.id.searchDistanceChosen).text.toString() == "Distance: 1 km - 5 km" }
            search.findViewById<EditText>(R.id.trefwoord).setText("e")
            click(search, "Search")
            val results = nextKeepingBanners(search, SuggestedRoutesActivity::class.java, banners)
            list(results).getChildAt(0).performClick()
            val details = nextKeepingBanners(results, SuggestedRouteDetailsActivity::class.java, banners)
            // The containers end up hidden and empty, so the recorded list is the only evidence
            // that banners were asked for.
            for (screen in listOf(search, results, details)) {
                val container = screen.findViewById<ViewGroup>(R.id.adContainer)
                assertEquals(View.GONE, container.visibility)
                assertEquals(0, container.childCount)
            }
            return banners
        }
        val unsubscribed = banners()
        // Without a subscription, each of the three screens adds one AdView.
        assertEquals(3, unsubscribed.size)
        assertTrue(unsubscribed.all { it is AdView })

        // subscribed on the service; the profile tab fetches the user afresh
        standIn.server.setSubscriptionEnd("an@example.be", System.currentTimeMillis() + 86_400_000L * 365)
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_profile
        waitFor { home.supportFragmentManager.findFragmentByTag("DataFragment") }
        assertTrue(Helper.hasSubscription(app))
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        waitFor { home.findViewById<Button>(R.id.searchRoutes) }
        // With the subscription stored, none of the three screens adds a banner.
        assertEquals(emptyList<View>(), banners())
    }
}
