/*
 * Tests the my-routes screen: its saved and offline tabs, six sort orders, the online-routes
 * switch, and opening, renaming and deleting routes and their stored maps. Routes are saved the
 * way a user saves them, by scanning route QR codes from the import tab. Offline maps are written
 * straight into the map library's offline store, with the metadata key that regions() reads back.
 * The helpers reach each tab's list through the SavedRoutesPager and lay the list out by hand to
 * read its rows. Results are checked in the list, the tab titles, the saved_routes table and the
 * offline regions.
 */
package be.misano

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import be.misano.infrastructure.Helper
import be.misano.infrastructure.SavedRoutesPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.zxing.client.android.Intents
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyRoutesTest {
    @get:Rule val standIn = StandIn()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Saves a QR pro route as a user does: import tab, scan, name, continue. */
    private fun savedFromQr(home: BottomNavigationActivity, number: Int, name: String) {
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_import
        // Runs the queued fragment swap, so the import tab's scanner button exists before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<Button>(R.id.openQrCodeScanner).performClick()
        // The request the scanner was started with, needed to send its answer back.
        val scan = waitFor { shadowOf(home).nextStartedActivityForResult }
        // Also takes the scanner off the started list, so the next started activity read is the
        // details screen.
        shadowOf(home).nextStartedActivity // the scanner
        // A route QR result with no format extra. The name input dialog follows.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "https://tools.routeservice.example/webservices/qr/$number"))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.inputDialog).setText(name)
        dialog.findViewById<Button>(R.id.buttonTwoButton2InputDialog).performClick()
        assertEquals(RouteDetailsActivity::class.java.name, waitFor { shadowOf(home).nextStartedActivity }.component!!.className)
    }

    /** The home screen's my-routes button. */
    private fun myRoutes(home: BottomNavigationActivity): MyRoutesActivity {
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        // Runs the queued tab swap, so the start tab's button exists.
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(R.id.openMyRoutes).performClick()
        return next(home, MyRoutesActivity::class.java)
    }

    private fun pager(screen: MyRoutesActivity) = screen.findViewById<ViewPager2>(R.id.vpMyRoutes).adapter as SavedRoutesPager

    /** The saved routes tab's list, once filled. */
    private fun saved(screen: MyRoutesActivity): RecyclerView =
        waitFor { pager(screen).savedRoutesFragment?.mRecyclerView?.takeIf { it.adapter != null } }

    /** The offline tab's list, once filled. */
    private fun offline(screen: MyRoutesActivity): RecyclerView =
        waitFor { pager(screen).offlineRoutesFragment?.mRecyclerView?.takeIf { it.adapter != null } }

    /** The rows the list shows, top to bottom. */
    private fun rows(list: RecyclerView): List<View> {
        // An explicit measure and layout at 480 × 4000 px makes the list bind and place its rows
        // before they are read. 4000 px holds the three rows these tests save at most.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        // Only the bound child views are returned, in layout order.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.routename).text.toString() }

    /** A finger's swipe of a row to the left, as ItemTouchHelper reads it. */
    private fun swipeLeft(list: RecyclerView, row: Int) {
        // The vertical middle of the row, so every event of the gesture stays on it.
        val y = rows(list)[row].let { (it.top + it.bottom) / 2f }
        val t = SystemClock.uptimeMillis()
        // Down at x 460, then ten moves of 45 px each, 10 ms apart, ending at 460 − 450 = 10,
        // where the finger lifts after 110 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 460f, y, 0))
        for (i in 1..10) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 460f - i * 45f, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10f, y, 0))
        // Two seconds of main-looper time let the swipe animation end and the dialog that follows
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** A column of the saved route of that name, in the app's database. */
    private fun column(name: String, column: String): String = app.openOrCreateDatabase("SavedRoutes.db", 0, null).use { db ->
        db.rawQuery("SELECT $column FROM saved_routes WHERE name = ?", arrayOf(name)).use { it.moveToFirst(); it.getString(0) }
    }

    /** The offline map of a saved route, as the details screen's download stores it (metadata "Ostbelgien": controlcode). */
    private fun storeOfflineMap(name: String) {
        // A fixed box, with zoom 0 to 14 and pixel ratio 1.
        val bounds = LatLngBounds.Builder().include(LatLng(51.02, 4.96)).include(LatLng(51.04, 4.99)).build()
        // The metadata is JSON whose "Ostbelgien" key holds the route's controlcode, the key
        // regions() reads. Both callbacks ignore the outcome.
        OfflineManager.getInstance(app).createOfflineRegion(
            OfflineTilePyramidRegionDefinition("https://apps.routes.example/assets/mapboxstyles/mystyle.json", bounds, 0.0, 14.0, 1f),
            JSONObject().put("Ostbelgien", column(name, "controlcode")).toString().toByteArray(),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {}
                override fun onError(error: String) {}
            })
    }

    /** The controlcodes of the offline regions the map keeps. */
    private fun regions(): List<String> {
        // Set by the callback. waitFor returns the list once it is set.
        var list: List<String>? = null
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) {
                list = offlineRegions.map { JSONObject(String(it.metadata)).getString("Ostbelgien") }
            }
            override fun onError(error: String) {}
        })
        return waitFor { list }
    }

    private fun tabs(screen: MyRoutesActivity): List<String> {
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun listsTheSavedRoutesWithTheirCountInTheSixSortOrdersAndTheOnlineOnesBySwitch() {
        val home = signedIn(standIn.server)
        // Saved in this order: Bosrand, Calvarie, Abdijpad. The list shows them in reverse of that
        // order.
        savedFromQr(home, 9002, "Bosrand")
        savedFromQr(home, 9001, "Calvarie")
        savedFromQr(home, 9002, "Abdijpad")
        val screen = myRoutes(home)
        assertEquals(listOf("Abdijpad", "Calvarie", "Bosrand"), names(saved(screen)))
        // The first tab's title carries the count.
        assertEquals("Saved routes (3)", tabs(screen)[0])

        val menu = screen.findViewById<Toolbar>(R.id.toolBar).menu
        val expected = mapOf(
            R.id.sort1 to listOf("Abdijpad", "Calvarie", "Bosrand"),
            R.id.sort2 to listOf("Bosrand", "Calvarie", "Abdijpad"),
            R.id.sort3 to listOf("Calvarie", "Abdijpad", "Bosrand"),
            R.id.sort4 to listOf("Abdijpad", "Bosrand", "Calvarie"),
            R.id.sort5 to listOf("Calvarie", "Bosrand", "Abdijpad"),
            R.id.sort6 to listOf("Abdijpad", "Bosrand", "Calvarie"))
        // Each menu item sorts the same list again. For these three routes, sort4 and sort6 give
        // the same order, and sort1 gives the order shown before any sort.
        for ((id, order) in expected) {
            menu.performIdentifierAction(id, 0)
            assertEquals(order, names(saved(screen)))
        }

        // the switch shows the online routes (routesource 2) instead: this user has none
        screen.findViewById<CompoundButton>(R.id.switchShowOnlineRoutes).performClick()
        waitFor { tabs(screen)[0] == "Saved routes (0)" }
        assertEquals(app.getString(R.string.no_routes_saved_online),
            pager(screen).savedRoutesFragment!!.requireView().findViewById<TextView>(R.id.textView).text.toString())
        // The switch's state is stored.
        assertEquals(true, Helper.getShowOnlineRoutes(app))
    }

    @Test
    fun aTapOpensTheRouteInItsDetailsOfflineWhenItsMapIsStored() {
        val home = signedIn(standIn.server)
        savedFromQr(home, 9002, "Bosrand")
        savedFromQr(home, 9001, "Calvarie")
        // Only Calvarie gets a stored map.
        storeOfflineMap("Calvarie")
        val screen = myRoutes(home)
        val list = saved(screen)
        assertEquals(listOf("Calvarie", "Bosrand"), names(list))

        // Row 1 is Bosrand, which has no map, so its details open with offline set to false.
        rows(list)[1].performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(RouteDetailsActivity::class.java.name, intent.component!!.className)
        // The intent carries the route's _id from the database.
        assertEquals(column("Bosrand", "_id").toInt(), intent.getIntExtra("routeId", 0))
        assertEquals(false, intent.getBooleanExtra("offline", true))

        // Calvarie has a map, so its details open offline, with the route's name as the title.
        rows(list)[0].performClick()
        val details = next(screen, RouteDetailsActivity::class.java)
        assertEquals(true, details.intent.getBooleanExtra("offline", false))
        assertEquals("Calvarie", details.findViewById<Toolbar>(R.id.toolBar).title)
    }

    @Test
    fun aLongPressRenamesTheRouteAndASwipeDeletesIt() {
        val home = signedIn(standIn.server)
        savedFromQr(home, 9002, "Bosrand")
        savedFromQr(home, 9001, "Calvarie")
        val screen = myRoutes(home)
        val list = saved(screen)

        // A long press on Bosrand opens a choice. Its first button leads to the rename input,
        // which starts with the current name.
        rows(list)[1].performLongClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonTwoButton1Dialog).performClick()
        val rename = ShadowDialog.getLatestDialog()
        assertEquals("Bosrand", rename.findViewById<EditText>(R.id.inputDialog).text.toString())
        rename.findViewById<EditText>(R.id.inputDialog).setText("Bosrand Averbode")
        rename.findViewById<Button>(R.id.buttonTwoButton2InputDialog).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Calvarie", "Bosrand Averbode"), names(list))
        // Renaming leaves the route not deleted.
        assertEquals("0", column("Bosrand Averbode", "deleted"))

        // Row 0 is Calvarie. The swipe asks first, and the second button confirms.
        swipeLeft(list, 0)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonTwoButton2Dialog).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Deleting only marks the route: deleted becomes 1 while the row stays in the table.
        assertEquals("1", column("Calvarie", "deleted"))
        assertEquals(listOf("Bosrand Averbode"), names(list))
        assertEquals("Saved routes (1)", tabs(screen)[0])
    }

    @Test
    fun theOfflineTabListsTheRoutesWithAStoredMapAndDeletesTheirMaps() {
        val home = signedIn(standIn.server)
        savedFromQr(home, 9002, "Bosrand")
        savedFromQr(home, 9001, "Calvarie")
        savedFromQr(home, 9002, "Abdijpad")
        // Maps are stored for two of the three routes.
        storeOfflineMap("Bosrand")
        storeOfflineMap("Abdijpad")
        val screen = myRoutes(home)
        // Tab 1 is the offline tab, which lists only Abdijpad and Bosrand.
        screen.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        assertEquals(listOf("Abdijpad", "Bosrand"), names(offline(screen)))
        assertEquals(listOf("Saved routes (3)", "Offline (2)"), tabs(screen))

        // A long press and then the second button delete Abdijpad's map.
        rows(offline(screen))[0].performLongClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonTwoButton2Dialog).performClick()
        waitFor { tabs(screen)[1] == "Offline (1)" }
        assertEquals(listOf("Bosrand"), names(offline(screen)))
        assertEquals(listOf(column("Bosrand", "controlcode")), regions())
        // The route itself is kept.
        assertEquals("0", column("Abdijpad", "deleted"))

        // A swipe deletes the last map, and the tab then shows noOfflineRoutes.
        swipeLeft(offline(screen), 0)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonTwoButton2Dialog).performClick()
        waitFor { regions().isEmpty() }
        // Waits for the empty tab's text view.
        waitFor { pager(screen).offlineRoutesFragment?.view?.findViewById<TextView>(R.id.textView) }
        assertEquals(app.getString(R.string.noOfflineRoutes), pager(screen).offlineRoutesFragment!!.requireView().findViewById<TextView>(R.id.textView).text.toString())
        assertEquals(listOf("Saved routes (3)", "Offline (0)"), tabs(screen))
    }

    @Test
    fun deletingAMapNoLongerStoredSaysSo() {
        val home = signedIn(standIn.server)
        savedFromQr(home, 9002, "Bosrand")
        storeOfflineMap("Bosrand")
        val screen = myRoutes(home)
        screen.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        assertEquals(listOf("Bosrand"), names(offline(screen)))
        // the map leaves the map storage while the tab shows it
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            // Deletes every stored region directly, outside the screen.
            override fun onList(offlineRegions: Array<OfflineRegion>) = offlineRegions.forEach {
                it.delete(object : OfflineRegion.OfflineRegionDeleteCallback { override fun onDelete() {}; override fun onError(error: String) {} })
            }
            override fun onError(error: String) {}
        })
        waitFor { regions().isEmpty() }

        // The tab still lists Bosrand, so deleting its map now fails.
        rows(offline(screen))[0].performLongClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonTwoButton2Dialog).performClick()
        val message = waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.messageOneButtonDialog) }
        assertEquals(app.getString(R.string.myRoutesDeleteOfflineError), message.text.toString())
        // Only the error message is showing: the confirm dialog has closed.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }
}
