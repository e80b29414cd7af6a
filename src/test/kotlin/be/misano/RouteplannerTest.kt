/*
 * Exercises the route planner under Robolectric: tapping nodes, scanned codes, dragging,
 * reversing, redrawing and resetting, loops, place search, POIs, track handles, saving,
 * navigation, sharing, settings and the remembered camera. The planner helper opens it from the
 * home screen and places every node of the Network seed on the map's node layers, so that taps and
 * drags find node features. Expected node strings and distances are not written out. path and km
 * compute them from the same seed, so they follow any change to it. Results are read from the
 * planner's fields and views, from the latest dialogs and, for stored data, with raw SQL on
 * SavedRoutes.db.
 */
package be.misano

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import be.misano.infrastructure.Helper
import be.misano.standin.Network
import be.misano.standin.Seed
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RouteplannerTest {
    /**
     * JUnit makes a new instance per test, so the rule and the Network below are fresh for each
     * one.
     */
    @get:Rule val standIn = StandIn()
    /**
     * The seed network that the expected paths, distances, coordinates and POIs are computed from.
     */
    private val net = Network()

    /** The planner as a user opens it (home screen's route-planner button), its map's node layers showing every node. */
    private fun planner(home: BottomNavigationActivity = signedIn(standIn.server)): RouteplannerActivity {
        // Opened as a user does, with the home screen's route-planner button.
        home.findViewById<View>(R.id.openHikeRoutePlanner).performClick()
        val planner = next(home, RouteplannerActivity::class.java)
        // The map is used only once it exists and its camera has a zoom above 0.
        val map = waitFor { planner.mapboxMapGeneral?.takeIf { it.cameraPosition.zoom > 0 } }
        for (n in net.nodes)
            // Nodes with signed == 0 go on the unsigned layer and the others on the signed one;
            // each feature carries the node id as "id".
            map.placeFeature(if (n.signed == 0) "nodemapp-hike-nodes-2-unsigned" else "nodemapp-hike-nodes-2", LatLng(n.lat, n.lon),
                Feature.fromGeometry(Point.fromLngLat(n.lon, n.lat)).apply { addNumberProperty("id", n.id) })
        return planner
    }

    /**
     * A seed node's coordinates; the !! fails at once for an id that is not in the seed.
     */
    private fun at(id: Int) = net.node(id)!!.let { LatLng(it.lat, it.lon) }
    private val RouteplannerActivity.map: MapboxMap get() = mapboxMapGeneral!!
    /**
     * The click is followed by idling the main looper, so the planner's handlers have run before
     * the test reads its state.
     */
    private fun RouteplannerActivity.tap(point: LatLng) = map.performMapClick(point).also { shadowOf(Looper.getMainLooper()).idle() }
    private fun RouteplannerActivity.tap(id: Int) = tap(at(id))
    /** Taps the nodes one by one, each once the path to the one before is drawn. */
    private fun RouteplannerActivity.plan(vararg ids: Int) { for (id in ids) { tap(id); waitFor { route().lastOrNull() == id } } }
    /**
     * Only the tapped route points; nodeListString holds the full string with the nodes in
     * between.
     */
    private fun RouteplannerActivity.route() = clickedNodes.map { it.properties.id }
    private fun RouteplannerActivity.distance() = findViewById<TextView>(R.id.totalDistanceRoute).text.toString()
    private fun RouteplannerActivity.menu(id: Int) = findViewById<Toolbar>(R.id.toolBar).menu.performIdentifierAction(id, 0)
    /**
     * The camera as (latitude, longitude, zoom), so a position compares with a single
     * assertEquals.
     */
    private fun RouteplannerActivity.camera() = map.cameraPosition.let { Triple(it.target!!.latitude, it.target!!.longitude, it.zoom) }

    /** The seed network's shortest way through the given nodes: its node string and its distance as the planner shows it. */
    private fun path(vararg ids: Int) = ids.toList().zipWithNext { a, b ->
        net.shortestTracks(a, b)!!.fold(listOf(a)) { way, t -> way + (if (t.a == way.last()) t.b else t.a) }.drop(1) }
        .flatten().let { (listOf(ids.first()) + it).joinToString("-") }
    /**
     * Sums the seed track distances of each leg's shortest way and formats the total with one
     * decimal and a dot; legs of 1.23 and 2.04 km give "3.3 km", rounded once over the total.
     */
    private fun km(vararg ids: Int) = ids.toList().zipWithNext { a, b -> net.shortestTracks(a, b)!!.sumOf { it.distance } }.sum()
        .let { String.format(Locale.ROOT, "%.1f km", it) }

    /**
     * The latest dialog without waiting; callers idle the looper or wait before using it.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * The first of four known message views that exists in the dialog supplies the text;
     * firstNotNullOf throws if none exists.
     */
    private fun message(): String = dialog().let { d ->
        listOf(R.id.messageOneButtonDialog, R.id.messageTwoButtonDialog, R.id.messageTwoButtonInputDialog, R.id.messageDialogReview)
            .firstNotNullOf { d.findViewById<TextView>(it)?.text?.toString() } }
    /**
     * Clicks a button of the latest dialog, then idles the main looper so the next dialog or state
     * change is in place.
     */
    private fun click(id: Int) = dialog().findViewById<Button>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Runs raw SQL read-only on SavedRoutes.db and returns each row as a list of column strings;
     * use closes both the cursor and the database.
     */
    private fun savedRoutes(query: String): List<List<String?>> =
        SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("SavedRoutes.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(query, null).use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList() } }

    @Test
    fun planByTappingNodes() {
        val planner = planner()
        // The first tap only sets the start; no path is drawn yet.
        planner.tap(101)
        assertEquals(listOf(101), planner.route())
        planner.plan(103, 113)
        // nodeListString includes the nodes between the tapped ones, so it is compared with the
        // seed's shortest path.
        assertEquals(path(101, 103, 113), planner.nodeListString)
        assertEquals(km(101, 103, 113), planner.distance())
        // the last node again: a message, the route stays as it is
        planner.tap(113)
        assertEquals(planner.getString(R.string.rtpSameNode), message())
        // Exactly one such message is showing, so a single tap does not stack two dialogs.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing && it.findViewById<TextView>(R.id.messageOneButtonDialog)?.text == planner.getString(R.string.rtpSameNode) })
        click(R.id.buttonOneButtonDialog)
        // a node already in the route: one path back to it
        planner.plan(101)
        // Gives background work time, then the main thread a turn, so any extra path would show up
        // in the checks.
        Thread.sleep(1500)
        waitFor { true }
        assertEquals(listOf(101, 103, 113, 101), planner.route())
        assertEquals(path(101, 103, 113, 101), planner.nodeListString)
        assertEquals(km(101, 103, 113, 101), planner.distance())
        // Three legs give three lines: 101 to 103, 103 to 113 and 113 back to 101.
        assertEquals(3, planner.lineManagerTracks.annotations.size())
        // One direction symbol per link of the full node string, that is, the node count minus
        // one.
        assertEquals(planner.nodeListString.split("-").size - 1, planner.symbolManagerDirections.annotations.size())
    }

    @Test
    fun scannedRouteCodeDrawsItsNodes() {
        val home = signedIn(standIn.server)
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_import
        waitFor { home.findViewById<View>(R.id.openQrCodeScanner) }.performClick()
        val scan = shadowOf(home).nextStartedActivityForResult
        // The scan result is a bare node string; the home screen opens the planner with it.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "101-103-113"))
        val planner = next(home, RouteplannerActivity::class.java)
        waitFor { planner.route().isNotEmpty() }
        assertEquals(listOf(101, 103, 113), planner.route())
        assertEquals(path(101, 103, 113), planner.nodeListString)
        assertEquals(km(101, 103, 113), planner.distance())
        // Two legs, two lines.
        assertEquals(2, planner.lineManagerTracks.annotations.size())
        // a code that is no route of the network: a message, then the planner closes
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "101-999"))
        val bad = next(home, RouteplannerActivity::class.java)
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.messageOneButtonDialog) }
        assertEquals(bad.getString(R.string.noValidFetchCode), message())
        click(R.id.buttonOneButtonDialog)
        // Once the message is confirmed, the planner finishes.
        assertTrue(bad.isFinishing)
    }

    @Test
    fun dragDeleteReverseAndRedraw() {
        val planner = planner()
        planner.plan(101, 103, 113)
        // drag the route point 103 onto node 104 and move it there
        assertTrue(planner.map.performMapDrag(at(103), at(104)))
        assertEquals(planner.getString(R.string.rtpChangeRoutePoint), message())
        // The second button moves the point onto the node under the drop.
        click(R.id.buttonTwoButton2Dialog)
        waitFor { planner.nodeListString == path(101, 104, 113) }
        assertEquals(listOf(101, 104, 113), planner.route())
        assertEquals(km(101, 104, 113), planner.distance())
        // drag it away again and delete it
        assertTrue(planner.map.performMapDrag(at(104), at(105)))
        // The first button deletes the dragged point instead, so the route joins 101 and 113
        // directly.
        click(R.id.buttonTwoButton1Dialog)
        waitFor { planner.nodeListString == path(101, 113) }
        assertEquals(listOf(101, 113), planner.route())
        // Reverse swaps the order of the route points; path and distance are compared with the
        // seed's way from 113 to 101.
        planner.findViewById<View>(R.id.btnReverseRoute).performClick()
        waitFor { planner.route() == listOf(113, 101) }
        assertEquals(path(113, 101), planner.nodeListString)
        assertEquals(km(113, 101), planner.distance())
        // The key of the only line before redrawing; a different key afterwards proves that the
        // line was drawn anew.
        val line = planner.lineManagerTracks.annotations.keyAt(0)
        planner.findViewById<View>(R.id.btnRedrawRoute).performClick()
        waitFor { planner.lineManagerTracks.annotations.size() == 1 && planner.lineManagerTracks.annotations.keyAt(0) != line }
        assertEquals(path(113, 101), planner.nodeListString)
        // Reset keeps only the first route point, now 113 after the reverse, and removes every
        // line.
        planner.findViewById<View>(R.id.btnResetRoute).performClick()
        waitFor { planner.route() == listOf(113) }
        assertEquals(0, planner.lineManagerTracks.annotations.size())
    }

    @Test
    fun surpriseMeLoop() {
        val planner = planner()
        // The route mode selector lists two modes; its second row is chosen before the tap.
        planner.findViewById<View>(R.id.btnRouteMode).performClick()
        val modes = dialog().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { modes.childCount == 2 }
        modes.getChildAt(1).performClick()
        click(R.id.buttonSelectorOk)
        planner.tap(107)
        // The prompt is formatted with the values passed here: "70" and the 5 to 30 km bounds.
        assertEquals(String.format(planner.getString(R.string.rtpSurpriseMe), "70", 5, 30), message())
        // a length outside 5..30 km: a message, no loop
        dialog().findViewById<EditText>(R.id.inputDialog).setText("50")
        // 50 lies above 30 km, so the error appears, and the node must be tapped again for a new
        // prompt.
        click(R.id.buttonTwoButton2InputDialog)
        assertEquals(String.format(planner.getString(R.string.loopErrorDistance), 5, 30), message())
        click(R.id.buttonOneButtonDialog)
        planner.tap(107)
        dialog().findViewById<EditText>(R.id.inputDialog).setText("6")
        click(R.id.buttonTwoButton2InputDialog)
        // A loop has more than two points and ends where it began, on 107.
        waitFor { planner.route().size > 2 }
        assertEquals(107, planner.route().first())
        assertEquals(107, planner.route().last())
        // A 6 km request must give a loop between 4 and 8 km; on failure the message shows the
        // actual distance.
        assertTrue(planner.distance(), planner.distance().removeSuffix(" km").toDouble() in 4.0..8.0)
    }

    @Test
    fun searchPlaceMovesTheMap() {
        val planner = planner()
        planner.menu(R.id.searchPlace)
        val started = shadowOf(planner).nextStartedActivityForResult
        // Started for a result with request code 1000; the search screen is then launched from
        // that intent.
        assertEquals(1000, started.requestCode)
        val search = launch(SearchPlaceActivity::class.java, started.intent)
        val list = search.findViewById<RecyclerView>(R.id.recycler_view_search_places)
        val text = search.findViewById<EditText>(R.id.txtSearchPlace)
        text.setText("Xyz")
        // A name with no match shows a single row with the no-places text.
        waitFor { list.childCount == 1 }
        assertEquals(search.getString(R.string.noPlacesFound), (list.getChildAt(0).findViewById<TextView>(R.id.placeName)).text.toString())
        text.setText("Zichem")
        // Zichem gives two rows; the second one is clicked.
        waitFor { list.childCount == 2 }
        list.getChildAt(1).performClick()
        assertTrue(search.isFinishing)
        // Robolectric does not deliver the search's result, so it is handed to the planner with
        // the search's own code and intent.
        shadowOf(planner).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        waitFor { true }
        // The camera has moved to the chosen place at zoom 14.
        assertEquals(Triple(51.0017, 4.9883, 14.0), planner.camera())
    }

    @Test
    fun poisOfTheChosenTypesInView() {
        val planner = planner()
        // The camera zoom is set to 13 before the POI menu is opened.
        planner.map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().zoom(13.0).build()), 300)
        planner.menu(R.id.poi)
        val rows = dialog().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { rows.childCount == 4 }
        // Four types in this order; clicking rows 0 and 3 chooses Horeca and Monument.
        assertEquals(listOf("Horeca", "Parking", "Picknickplaats", "Monument"), (0 until 4).map { rows.getChildAt(it).findViewById<TextView>(R.id.textView).text.toString() })
        rows.getChildAt(0).performClick()
        rows.getChildAt(3).performClick()
        click(R.id.buttonSelectorOk)
        waitFor { planner.symbolManagerPoi.annotations.size() > 0 }
        val shown = (0 until planner.symbolManagerPoi.annotations.size()).map { planner.symbolManagerPoi.annotations.valueAt(it).latLng }
        val seed = Seed.pois(net)
        // Each shown symbol is matched back to a seed POI by exact coordinates; only these two may
        // be shown.
        assertEquals(setOf("Brasserie Demerhof", "Sint-Jansmolen"), shown.map { p -> seed.first { it.lat == p.latitude && it.lon == p.longitude }.name }.toSet())
        planner.tap(seed.first { it.name == "Brasserie Demerhof" }.let { LatLng(it.lat, it.lon) })
        assertEquals(String.format(planner.getString(R.string.poiInfo), "Brasserie Demerhof"), message())
        // The first button opens the POI's page.
        click(R.id.buttonTwoButton1Dialog)
        val poi = next(planner, PoiActivity::class.java)
        assertEquals("Brasserie Demerhof", poi.findViewById<Toolbar>(R.id.toolBar).title)
        assertEquals("Demerstraat, 3271 Zichem", poi.findViewById<TextView>(R.id.poistart).text.toString())
        val desc = poi.findViewById<View>(R.id.poidesc)
        (desc.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(desc) + 1) }.performClick()
        assertEquals("http://www.demerhof.example", shadowOf(poi).nextStartedActivity.dataString)
    }

    @Test
    fun trackHandlesMarkedVisitedByHandAndReset() {
        val home = signedIn(standIn.server)
        // without a subscription the dialog offers only the subscription
        var planner = planner(home)
        // More than one handle must be on the map before the first one is tapped.
        waitFor { planner.thOnMap.size > 1 }
        planner.tap(planner.thOnMap.first().position)
        assertEquals(planner.getString(R.string.th0), message())
        // Without a subscription only the third button is visible.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(R.id.buttonTwoButton1Dialog, R.id.buttonTwoButton2Dialog, R.id.buttonTwoButton3Dialog).map { dialog().findViewById<View>(it).visibility })
        dialog().dismiss()
        planner.finish()

        // subscribed on the server; the home screen, once synced and loaded, refreshes the user on the profile tab
        waitFor { Helper.getLastSyncMyRoutes(home) > 0 }
        // Ten rounds of 100 ms sleep and a looper idle give the home screen's loading time to
        // finish before the subscription is changed.
        repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        // One year ahead: 365 × 24 × 3600 × 1000 = 31,536,000,000 ms, which needs the Long factor.
        standIn.server.setSubscriptionEnd("an@example.be", System.currentTimeMillis() + 365L * 24 * 3600 * 1000)
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_profile
        waitFor { home.supportFragmentManager.findFragmentByTag("DataFragment") }
        assertTrue(Helper.hasSubscription(home))
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        waitFor { home.findViewById<View>(R.id.openHikeRoutePlanner) }
        planner = planner(home)
        waitFor { planner.thOnMap.size > 1 }
        val marker = planner.thOnMap.first()
        // The snippet's number minus 200 is the track_id that the stored row must hold.
        val trackId = marker.snippet.toInt() - 200
        planner.tap(marker.position)
        click(R.id.buttonTwoButton1Dialog)
        assertEquals(planner.getString(R.string.routeplanner_40), message())
        // Confirming marks the handle done: its icon swaps and one row with deleted 0 and mode "m"
        // is stored.
        click(R.id.buttonTwoButton1Dialog)
        assertSame(planner.trackhandle_done, marker.icon)
        assertEquals(listOf(listOf("$trackId", "0", "m")), savedRoutes("SELECT track_id, deleted, mode FROM completed_track_handles"))
        planner.finish()

        // the next planner shows it visited, with its date; reset it
        planner = planner(home)
        waitFor { planner.thOnMap.size > 1 }
        val again = planner.thOnMap.first { it.snippet == marker.snippet }
        assertSame(planner.trackhandle_done, again.icon)
        planner.tap(again.position)
        // A visited handle's message ends with today's date as dd/MM/yyyy and a full stop.
        assertEquals(planner.getString(R.string.routeplanner_3) + " " + SimpleDateFormat("dd/MM/yyyy").format(Date()) + ".", message())
        click(R.id.buttonTwoButton2Dialog)
        // The reset keeps the row with deleted set to 1 instead of removing it.
        click(R.id.buttonTwoButton1Dialog)
        assertSame(planner.trackhandle_not_done, again.icon)
        assertEquals(listOf(listOf("$trackId", "1")), savedRoutes("SELECT track_id, deleted FROM completed_track_handles"))
    }

    @Test
    fun saveRouteOfTwoNodesOrMore() {
        val planner = planner()
        planner.tap(101)
        // With a single node, saving is refused with a message.
        planner.menu(R.id.saveRoute)
        assertEquals(planner.getString(R.string.route_uitstippelen), message())
        click(R.id.buttonOneButtonDialog)
        planner.plan(103, 108)
        planner.menu(R.id.saveRoute)
        dialog().findViewById<EditText>(R.id.inputDialog).setText("Abdijlus")
        click(R.id.buttonTwoButton2InputDialog)
        waitFor { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.messageOneButtonDialog) }
        assertEquals(planner.getString(R.string.okSaveRouteHike), message())
        val ids = path(101, 103, 108).split("-").map { it.toInt() }
        // The row stores the path's full node string, routesource 1, and node_coords listing
        // lat,lon for every node of the path in order.
        assertEquals(listOf(listOf("Abdijlus", path(101, 103, 108), "1", "[" + ids.joinToString(",") { "${net.node(it)!!.lat},${net.node(it)!!.lon}" } + "]")),
            savedRoutes("SELECT name, nodestring, routesource, node_coords FROM saved_routes"))
    }

    @Test
    fun navigationModeSavesAndOpensTheDetails() {
        val planner = planner()
        planner.plan(101, 103)
        // signed nodes only, no subscription: the paywall
        planner.menu(R.id.navigationMode)
        // With signed nodes only and no subscription, the paywall starts.
        assertEquals(NoSubscriptionActivity::class.java.name, shadowOf(planner).nextStartedActivity.component!!.className)
        // through the unsigned node 114 it may navigate
        planner.plan(109, 114)
        planner.menu(R.id.navigationMode)
        assertEquals(planner.getString(R.string.saveNavigation), message())
        dialog().findViewById<EditText>(R.id.inputDialog).setText("Via 47")
        click(R.id.buttonTwoButton2InputDialog)
        val details = next(planner, RouteDetailsActivity::class.java)
        assertEquals("routeplanner", details.intent.getStringExtra("source"))
        // The saved row is found by the routeId passed to the details screen.
        assertEquals(listOf(listOf("Via 47", path(101, 103, 109, 114))),
            savedRoutes("SELECT name, nodestring FROM saved_routes WHERE _id = " + details.intent.getIntExtra("routeId", 0)))
        assertTrue(planner.isFinishing)
    }

    @Test
    fun shareRouteOpensTheShareScreen() {
        val planner = planner()
        planner.tap(101)
        planner.menu(R.id.shareRoute)
        assertEquals(planner.getString(R.string.route_uitstippelen), message())
        click(R.id.buttonOneButtonDialog)
        planner.plan(103)
        planner.menu(R.id.shareRoute)
        assertEquals(planner.getString(R.string.wantToShare), message())
        click(R.id.buttonTwoButton1Dialog)
        val share = next(planner, ShareActivity::class.java)
        val shared = standIn.server.sharedRoutes.single()
        assertEquals(path(101, 103), shared.nodes)
        assertEquals(shared.code, share.findViewById<TextView>(R.id.inputCode).text.toString())
        // The title is "averbode - " followed by the distance as km formats it.
        assertEquals("averbode - " + km(101, 103), share.findViewById<Toolbar>(R.id.toolBar).title)
    }

    @Test
    fun settingsAndTheLastMapPosition() {
        val home = signedIn(standIn.server)
        val planner = planner(home)
        // The planner's first start position, at zoom 14.
        assertEquals(Triple(51.0300217, 4.9797369, 14.0), planner.camera())
        planner.plan(101, 103)
        planner.menu(R.id.settings)
        val started = shadowOf(planner).nextStartedActivityForResult
        // Settings are started for a result with request code 23.
        assertEquals(23, started.requestCode)
        val settings = launch(RouteplannerSettingsActivity::class.java, started.intent)
        val list = (settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat).listView
        // Three preferences; the first two are toggled, which the checks below show turns POIs and
        // point dragging off.
        waitFor { list.childCount == 3 }
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        settings.finish()
        // A cancelled result is delivered by hand; the planner must still apply the changed
        // settings.
        shadowOf(planner).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // no POIs, and the route points no longer move
        planner.menu(R.id.poi)
        assertEquals(planner.getString(R.string.noPoiError), message())
        click(R.id.buttonOneButtonDialog)
        assertFalse(planner.map.performMapDrag(at(103), at(104)))
        // the map moved by the user is where the next planner starts
        planner.map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(51.0017, 4.9883)).zoom(15.0).build()), 300)
        waitFor { true }
        planner.finish()
        // Rounded to four decimals because the stored position may not return the exact doubles;
        // 51.00170001 × 1e4 rounds to 510017, which is 51.0017 again.
        assertEquals(Triple(51.0017, 4.9883, 15.0), planner(home).camera().let { Triple(Math.round(it.first * 1e4) / 1e4, Math.round(it.second * 1e4) / 1e4, it.third) })
    }
}
