package be.misano

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import be.misano.fragments.NavigationSettingsFragment
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.TrackHandle
import be.misano.singletons.NodesAndTracks
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.zxing.client.android.Intents
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val standIn = StandIn()

    // A new process starts without an active challenge group.
    @Before fun freshProcess() = Helper.resetActiveChallenge()

    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // A node route over node 114, which is unsigned: navigating it needs no subscription.
    private val freeRoute = "108-113-114-109-104"

    private fun gpsOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun <V : View> ViewGroup.withText(text: String): V {
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            if (v is TextView && v.text.toString() == text) @Suppress("UNCHECKED_CAST") return v as V
            if (v is ViewGroup) runCatching { return v.withText<V>(text) }
        }
        throw NoSuchElementException(text)
    }

    private fun Activity.button(text: String): Button = (window.decorView as ViewGroup).withText(text)

    private fun dialogText(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.messageOneButtonDialog).text.toString()

    /** Reads the app's own database for the signed-in user. */
    private fun <T> savedRoutes(read: DbHelper.(userId: Int) -> T): T =
        DbHelper(app, "SavedRoutes").run { openOrCreateDb(); read(Helper.getUserData(app)!!.id).also { close() } }

    private fun SymbolManager.all(): List<Symbol> = (0 until annotations.size()).map { annotations.valueAt(it) }

    /** The user walks to [p]: the GPS gives a position a little over a second after the last one. */
    private fun walkTo(nav: NavigationActivity, p: LatLng) {
        idle(1100)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.latitude
            longitude = p.longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle(100)
        assertEquals(p, nav.lastLocation)
    }

    /** The map is drawn; the user taps "start", confirms, and the GPS starts after the loader's two seconds. */
    private fun startGps(nav: NavigationActivity) {
        waitFor { nav.networkData != null && nav.addedSegments.isNotEmpty() }
        nav.findViewById<View>(R.id.btnStartNavigation).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonTwoButton1Dialog).performClick()
        idle(2100)
    }

    /** A signed-in user opens a route's details (as the suggested routes do) and taps "Navigate". */
    private fun navigationFromRouteDetails(fetchcode: String): NavigationActivity {
        signedIn(standIn.server)
        gpsOn()
        val details = launch(RouteDetailsActivity::class.java, Intent(app, RouteDetailsActivity::class.java)
            .putExtra("routeId", 0).putExtra("source", "routeplanner")
            .putExtra("routeData", """{"name":"Langs de Demer","fetchcode":"$fetchcode"}"""))
        waitFor { details.addedSegments.isNotEmpty() }
        details.button("Navigate").performClick()
        return next(details, NavigationActivity::class.java)
    }

    /** The user scans a challenge QR link on the home screen and types the voucher code. */
    private fun redeemVoucher(home: BottomNavigationActivity, groupId: Int, code: String) {
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_import
        idle(100)
        home.findViewById<View>(R.id.openQrCodeScanner).performClick()
        val scan = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "https://apps.routeservice.example/nl/webservices/playroutes/$groupId"))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.inputDialog).setText(code)
        dialog.findViewById<Button>(R.id.buttonTwoButton2InputDialog).performClick()
        waitFor { generateSequence { shadowOf(home).nextStartedActivity }.any { it.component?.className == ChallengeGroupOverViewActivity::class.java.name } }
    }

    /** The row of a list that shows [text]. */
    private fun RecyclerView.rowWith(text: String): View {
        measure(0, 0); layout(0, 0, 1000, 5000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
            .first { row -> runCatching { (row as ViewGroup).withText<TextView>(text) }.isSuccess }
    }

    /** With voucher KLAS7 the user opens group 7 in the challenges list, then its challenge 71 and starts it. */
    private fun abbeyChallenge(): NavigationActivity {
        val home = signedIn(standIn.server)
        gpsOn()
        redeemVoucher(home, 7, "KLAS7")
        val groups = launch(ChallengeGroupsActivity::class.java)
        groups.findViewById<RecyclerView>(R.id.my_recycler_view).rowWith("Abdijspeurtocht Averbode").performClick()
        val overview = next(groups, ChallengeGroupOverViewActivity::class.java)
        overview.findViewById<RecyclerView>(R.id.list_view_routes_player).rowWith("Rondje rond de abdij").performClick()
        val instructions = next(overview, ChallengeInstructionsActivity::class.java)
        instructions.findViewById<View>(R.id.startChallenge).performClick()
        return next(instructions, NavigationActivity::class.java)
    }

    /** The user ends the challenge route and sends the score, with the name shown in the ranking. */
    private fun finishChallenge(nav: NavigationActivity) {
        nav.findViewById<View>(R.id.btnFinishChallenge).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.answer2check).isChecked = true
        dialog.findViewById<View>(R.id.buttonTwoButton3Dialog).performClick()
    }

    @Test
    fun navigatesARouteWithGps() {
        val nav = navigationFromRouteDetails(freeRoute)
        startGps(nav)
        // The route on the map: a line with its direction arrows per track, and the nodes.
        assertEquals(4, nav.lineManagerTracks.annotations.size())
        assertTrue(nav.symbolManagerDirections.all().size >= 4)
        assertEquals(listOf("node108", "node113", "node114", "node109", "node104"),
            nav.symbolManagerNodes.all().map { it.iconImage })
        val path = nav.networkData!!.navigationObject!!.segments
        // On the first track, past its first bend: the position on the map, the map turned along the track.
        val onFirst = path[0].path[1].let { LatLng(it.latitude, it.longitude) }
        walkTo(nav, onFirst)
        assertEquals(onFirst, nav.symbolManagerLocation.all().single().latLng)
        assertEquals(onFirst, nav.mapboxMapGeneral!!.cameraPosition.target)
        assertNotEquals(0.0, nav.mapboxMapGeneral!!.cameraPosition.bearing, 0.5)
        assertTrue(nav.txtNavStatus!!.text.contains("47"))
        // On the next tracks: the next node follows, the nodes passed are kept.
        walkTo(nav, path[1].path[2].let { LatLng(it.latitude, it.longitude) })
        assertTrue(nav.txtNavStatus!!.text.contains("53"))
        walkTo(nav, path[2].path[1].let { LatLng(it.latitude, it.longitude) })
        assertTrue(nav.txtNavStatus!!.text.contains("91"))
        assertEquals(listOf(113, 114), nav.networkData!!.navigationObject!!.nodesDone)
    }

    @Test
    fun registersVisitedTracks() {
        val nav = navigationFromRouteDetails(freeRoute)
        startGps(nav)
        val handles = nav.symbolManagerTrackHandles.all()
        assertEquals(List(4) { "trackNotDone" }, handles.map { it.iconImage })
        // Passing the handles of the second and the third track.
        walkTo(nav, handles[1].latLng)
        walkTo(nav, handles[2].latLng)
        assertEquals(listOf(handles[1], handles[2]).map { Gson().fromJson(it.data!!.asString, TrackHandle::class.java).trackid },
            savedRoutes { getAllCompletedTrackHandles(false, it)!!.map { h -> h.trackid } })
        assertEquals(listOf("trackNotDone", "trackDone", "trackDone", "trackNotDone"),
            waitFor { nav.symbolManagerTrackHandles.all().takeIf { it.size == 4 } }.map { it.iconImage })
        // A tap on a visited handle shows its date, on another that it was not visited.
        nav.mapboxMapGeneral!!.performMapClick(handles[2].latLng)
        assertEquals(app.getString(R.string.routeplanner_3) + " " + SimpleDateFormat("dd/MM/yyyy").format(Date()) + ".", dialogText())
        nav.mapboxMapGeneral!!.performMapClick(handles[3].latLng)
        assertEquals(app.getString(R.string.th0), dialogText())
    }

    @Test
    fun playsChallengeItemsOnTheMap() {
        val nav = abbeyChallenge()
        startGps(nav)
        // The items on the map (not the letters and pictures), and the letters apart.
        val items = nav.symbolManagerChallenges.all()
        assertEquals(listOf(713, 714, 715, 716), items.map { it.data!!.asInt })
        assertTrue(items.all { it.iconImage == "challenge" })
        val letters = nav.symbolManagerLetters.all()
        assertEquals(listOf(711, 712), letters.map { it.data!!.asInt })
        // Too far from item 714 (the fourth): it does not open.
        val item714 = items[1]
        while (shadowOf(nav).nextStartedActivity != null) Unit
        nav.mapboxMapGeneral!!.performMapClick(item714.latLng)
        assertEquals(app.getString(R.string.notNearChallenge).format("4"), dialogText())
        assertEquals(null, shadowOf(nav).nextStartedActivity)
        // The question on the letters (713) does not open before a letter is found.
        walkTo(nav, items[0].latLng)
        nav.mapboxMapGeneral!!.performMapClick(items[0].latLng)
        assertEquals(app.getString(R.string.letterNotOpen), dialogText())
        assertEquals(null, shadowOf(nav).nextStartedActivity)
        // Near it, it opens by its type (2, multiple choice) and the answer comes back to the map.
        walkTo(nav, item714.latLng)
        nav.mapboxMapGeneral!!.performMapClick(item714.latLng)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonOneButtonDialog).performClick()
        val started = shadowOf(nav).nextStartedActivityForResult
        assertEquals(1001, started.requestCode)
        val question = launch(ChallengeType2Activity::class.java, started.intent)
        question.findViewById<View>(R.id.container1).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonTwoButton1Dialog).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonTwoButton3Dialog).performClick()
        shadowOf(nav).receiveResult(started.intent, shadowOf(question).resultCode, shadowOf(question).resultIntent)
        assertEquals("challengeOK", item714.iconImage)
        // Walking past the letter A collects it.
        walkTo(nav, letters[0].latLng)
        assertTrue(dialogText().contains("A"))
        assertEquals(listOf(712), nav.symbolManagerLetters.all().map { it.data!!.asInt })
        val stored = savedRoutes { getChallengeGroupById(7, it)!! }.challenges!!.first { it.id == 71 }.items!!.filter { it.completed == 1 }
        assertEquals(listOf(711, 714), stored.map { it.id }.sorted())
        assertTrue(stored.all { it.pointsScored > 0 })
    }

    @Test
    fun finishesAChallengeRouteWithItsScore() {
        val nav = abbeyChallenge()
        startGps(nav)
        walkTo(nav, nav.symbolManagerLetters.all()[1].latLng)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonOneButtonDialog).performClick()
        // Offline the score cannot be calculated.
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setDefaultNetworkActive(false)
        finishChallenge(nav)
        assertEquals(app.getString(R.string.noInternetChCompleted1), dialogText())
        connectivity.setDefaultNetworkActive(true)
        finishChallenge(nav)
        // The service scores the progress the app sent: the one letter found.
        val score = next(nav, ShowScoreActivity::class.java)
        assertEquals("1", score.findViewById<TextView>(R.id.textScore2).text.toString())
        assertTrue(nav.isFinishing)
        assertEquals(1, savedRoutes { getChallengeGroupById(7, it)!! }.challenges!!.first { it.id == 71 }.completed)
    }

    @Test
    fun navigationSettingsAreReadOnTheWay() {
        val nav = navigationFromRouteDetails(freeRoute)
        startGps(nav)
        nav.findViewById<View>(R.id.btnSettings).performClick()
        val settings = next(nav, ActivityNavigationSettings::class.java)
        val prefs = settings.supportFragmentManager.fragments.single() as NavigationSettingsFragment
        assertEquals(listOf("useVoiceNav", "setBearing", "alarmDev", "registerTracks"),
            (0 until prefs.preferenceScreen.preferenceCount).map { prefs.preferenceScreen.getPreference(it).key })
        prefs.listView.rowWith("Map follows direction").performClick()
        prefs.listView.rowWith("Register walked tracks").performClick()
        val stored = PreferenceManager.getDefaultSharedPreferences(app)
        assertFalse(stored.getBoolean("setBearing", true))
        assertFalse(stored.getBoolean("registerTracks", true))
        settings.finish()
        // The map stays north up, and a handle passed is not registered.
        val handle = nav.symbolManagerTrackHandles.all()[1]
        walkTo(nav, handle.latLng)
        assertEquals(0.0, nav.mapboxMapGeneral!!.cameraPosition.bearing, 0.0)
        assertEquals("trackNotDone", nav.symbolManagerTrackHandles.all()[1].iconImage)
        assertTrue(savedRoutes { getAllCompletedTrackHandles(false, it)!! }.isEmpty())
    }

    @Test
    fun downloadedInstructionsAreShownOnTheWay() {
        signedIn(standIn.server)
        gpsOn()
        // As the route details start it for the test account.
        val directions = launch(ActivityGetDirections::class.java, Intent(app, ActivityGetDirections::class.java)
            .putExtra("fetchcodeRoute", freeRoute).putExtra("source", "routedetail").putExtra("offline", false))
        directions.button("Download instructions").performClick()
        val nav = next(directions, NavigationActivity::class.java)
        assertTrue(Helper.useVoiceNav(app))
        startGps(nav)
        val instructions = nav.networkData!!.navigationInstructions!!.sortedBy { it.order }
        assertTrue(instructions.size > 2)
        // At the start of the second instruction, it is shown.
        walkTo(nav, LatLng(instructions[1].startLatitude, instructions[1].startLongitude))
        assertEquals(instructions[1].instruction, nav.txtInstruction!!.text.toString())
        // With voice guidance on, it is read aloud.
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf(instructions[1].instruction), voice.spokenTextList)
        // The settings of a node route over an unsigned node, with instructions.
        nav.findViewById<View>(R.id.btnSettings).performClick()
        val settings = next(nav, ActivityNavigationSettings::class.java)
        val prefs = settings.supportFragmentManager.fragments.single() as NavigationSettingsFragment
        assertEquals(listOf("useVoiceNav", "setBearing", "alarmDev", "registerTracks"),
            (0 until prefs.preferenceScreen.preferenceCount).map { prefs.preferenceScreen.getPreference(it).key })
        // Voice guidance turned off: the next instruction is shown, not read.
        prefs.listView.rowWith("Voice guidance").performClick()
        settings.finish()
        walkTo(nav, LatLng(instructions[2].startLatitude, instructions[2].startLongitude))
        assertEquals(instructions[2].instruction, nav.txtInstruction!!.text.toString())
        assertEquals(listOf(instructions[1].instruction), voice.spokenTextList)
    }

    @Test
    fun withoutTheRouteNetworkAnErrorTakesTheLoadersPlace() {
        signedIn(standIn.server)
        // No route network stored yet, and none read into the cache.
        app.getSharedPreferences("lastdb", Context.MODE_PRIVATE).edit().clear().commit()
        NodesAndTracks.nodes = null
        NodesAndTracks.tracks = null
        fun loaderShown() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(R.id.loaderText) != null }
        val intent = Intent(app, ActivityGetDirections::class.java)
            .putExtra("fetchcodeRoute", freeRoute).putExtra("source", "routedetail").putExtra("offline", false)
        val directions = launch(ActivityGetDirections::class.java, intent)
        directions.button("Download instructions").performClick()
        waitFor(15) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.messageOneButtonDialog) }
        assertEquals(app.getString(R.string.errorTurnTurn), dialogText())
        assertFalse(loaderShown())
        // Navigating the route without instructions: the map's error, not a loader that stays.
        launch(NavigationActivity::class.java, intent.setClass(app, NavigationActivity::class.java))
        waitFor(15) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.messageOneButtonDialog) }
        assertEquals(app.getString(R.string.rtpErrorMap), dialogText())
        assertFalse(loaderShown())
    }

    @Test
    fun leavingTheRouteSoundsTheAlarmWhenItIsOn() {
        val alarm = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ShadowMediaPlayer.addMediaInfo(alarm, ShadowMediaPlayer.MediaInfo(60_000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val nav = navigationFromRouteDetails(freeRoute)
        startGps(nav)
        val first = nav.networkData!!.navigationObject!!.segments[0].path[1]
        val off = LatLng(first.latitude, first.longitude + 0.0014)
        // With the alarm off, leaving the route is silent.
        walkTo(nav, off)
        walkTo(nav, LatLng(first.latitude, first.longitude))
        assertTrue(players.isEmpty())
        // Turned on: leaving the route plays the device's alarm, once while off it.
        nav.findViewById<View>(R.id.btnSettings).performClick()
        val settings = next(nav, ActivityNavigationSettings::class.java)
        (settings.supportFragmentManager.fragments.single() as NavigationSettingsFragment).listView.rowWith("Off-route alarm").performClick()
        settings.finish()
        walkTo(nav, off)
        walkTo(nav, LatLng(off.latitude, off.longitude + 0.0005))
        assertEquals(listOf(alarm), players.map { it.dataSource })
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    }

    @Test
    fun warnsOfSilenceLeavingTheRouteAndItsEnd() {
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val nav = navigationFromRouteDetails(freeRoute)
        waitFor { nav.networkData }
        assertEquals(app.getString(R.string.noVolume1), dialogText())
        startGps(nav)
        val path = nav.networkData!!.navigationObject!!.segments
        val first = path[0].path[1]
        // 100 m east of the route: off it; back on it: no warning.
        walkTo(nav, LatLng(first.latitude, first.longitude + 0.0014))
        assertEquals(View.VISIBLE, nav.txtWarning!!.visibility)
        assertEquals(app.getString(R.string.navOffRoute), nav.txtWarning!!.text.toString())
        walkTo(nav, LatLng(first.latitude, first.longitude))
        assertEquals(View.GONE, nav.txtWarning!!.visibility)
        // At the last node: the end.
        val end = path.last().endNode
        walkTo(nav, LatLng(end.latitude, end.longitude))
        assertEquals(app.getString(R.string.navArrived), nav.txtWarning!!.text.toString())
    }
}
