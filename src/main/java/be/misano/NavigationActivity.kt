/*
 * Drives one navigation session from intent extras to the score screen. onCreate reads the extras
 * and, in challenge mode, picks the challenge from the active group, then starts the download
 * whose handler fills networkData and sets up the map, style and symbol managers. After the user
 * agrees, enableGPS starts location updates; each fix goes through the inner callback to
 * updateLocation, which passes the previous navState into getNavState and updates the panel, track
 * handles, instructions and letters. In challenge mode, found letters, returning item screens and
 * onResume all end in checkChallengeCompleted, which opens the score dialog once through
 * showResult and the completion callbacks.
 */
package be.misano

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ClosestPoint
import be.misano.infrastructure.CreateNodeImage
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.GeoCalculations
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser
import be.misano.infrastructure.NavState
import be.misano.infrastructure.NavigationCoordinate
import be.misano.infrastructure.NavigationNode
import be.misano.infrastructure.NavigationObject
import be.misano.infrastructure.NetworkData
import be.misano.infrastructure.Node
import be.misano.infrastructure.SegmentBetweenNodes

import com.google.gson.JsonPrimitive
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.utils.ColorUtils

import org.jetbrains.anko.doAsync

import java.lang.ref.WeakReference
import java.util.Date
import java.util.IdentityHashMap

/**
 * Follows a route (a node route, a coordinate track or a challenge route) on the map with GPS.
 * The route is loaded by NavigationNetworkDataHandler and drawn by
 * NavigationStyleLoadedListener; each position is snapped to the route, and visited
 * track handles, nearby challenge items and letters are handled along the way.
 */
class NavigationActivity : AppCompatActivity() {

    // Extras
    var fetchcodeRoute: String? = null
    var source: String? = null
    /**
     * Set from the "offline" extra. It only chooses the style URI in styleBuilder.
     */
    var offlineAvailable = false
    /**
     * Passed unchanged to getNavigationData as its first argument.
     */
    var instructions: String? = null

    // Challenge mode (source "challenges")
    var isChallenge = false
    /**
     * Replaced by reloadChallenge, and by FirstCompletionScoreCallback after a first completion.
     * Its items carry typeId, completed and pointsScored, which every challenge check here reads.
     */
    var route: Challenge? = null
    /**
     * Written back as a whole with updateChallengeGroup when letters are found, so item changes
     * made on route reach the database through it.
     */
    var group: ChallengeGroup? = null
    /**
     * Set once in onCreate, when the route has any type-10 item. It shares its name with the
     * searchLetters method, which updateLocation calls only while this is true.
     */
    var searchLetters = false
    /**
     * Rebuilt on every fix from items of any type within NEAR_KM of the position; it is empty when
     * the route has no items.
     */
    var nearChallenges: MutableList<Int> = mutableListOf()
    /**
     * While true, onResume does not reload the group. A 1001 result clears it.
     */
    var challengeIsOpen = false

    /**
     * Null when no user is stored; navUserId then falls back to 0, and code that dereferences this
     * with !! throws.
     */
    var userData: MobileUser? = null
    // Not called userId: that name would hide the framework's own Context.getUserId().
    var navUserId: Int = 0

    /**
     * Dismissed and cleared on the first location fix, on a location failure and in onDestroy.
     */
    var loaderDialog: Dialog? = null
    var am: AudioManager? = null
    // Reads the downloaded instructions aloud when the useVoiceNav setting is on.
    private var tts: TextToSpeech? = null

    // Route and map
    var networkData: NetworkData? = null
    /**
     * Assigned in onCreate before mapView.onCreate; every lifecycle method below forwards to it.
     */
    lateinit var mapView: MapView
    /**
     * While null, updateLocation skips moving the camera.
     */
    var mapboxMapGeneral: MapboxMap? = null
    /**
     * updateLocation and onResume check isInitialized on this, so it doubles as the sign that the
     * map layers can be drawn on.
     */
    lateinit var mapBoxStyle: Style
    /**
     * One manager per map layer. Sort keys set below put direction arrows at 1, start and stop
     * markers at 3.6, nodes at 4 and challenge items at 6, so higher keys draw on top.
     */
    lateinit var lineManagerTracks: LineManager
    lateinit var symbolManagerDirections: SymbolManager
    lateinit var symbolManagerTrackHandles: SymbolManager
    lateinit var symbolManagerNodes: SymbolManager
    lateinit var symbolManagerLetters: SymbolManager
    lateinit var symbolManagerChallenges: SymbolManager
    lateinit var symbolManagerBetween: SymbolManager
    lateinit var symbolManagerLocation: SymbolManager
    /**
     * Track handles are registered only while both this flag and the registerTracks setting are
     * on.
     */
    var registerTracksActive = true
    /**
     * Chooses between the next-node text with a node image and the plain to-end text, and between
     * node images and the start marker.
     */
    var hasNodes = false
    var isVirtualRoute = false
    /**
     * addSelectedNode puts the start marker when this list holds exactly one node, so the caller
     * must add the node here before drawing it.
     */
    var clickedNodes: MutableList<Node> = mutableListOf()
    /**
     * setTotalDistance sums the distance of every segment in this list.
     */
    var addedSegments: MutableList<SegmentBetweenNodes> = mutableListOf()
    /**
     * Holds the start and stop marker symbols made by addSelectedNode.
     */
    var betweenSymbols: MutableList<Symbol> = mutableListOf()

    // Views
    var imgNodeStart: ImageView? = null
    /**
     * The views are nullable and set in onCreate; each use goes through a safe call.
     */
    var txtIntro: TextView? = null
    var imgNextNode: ImageView? = null
    var txtDistance: TextView? = null
    var txtNavStatus: TextView? = null
    var txtWarning: TextView? = null
    var txtInstruction: TextView? = null
    private var introPanel: View? = null

    // GPS
    private var locationEngine: LocationEngine? = null
    /**
     * The same instance is used to request and to remove updates; removeLocationUpdates only stops
     * updates registered with that callback.
     */
    private val callback = LocationChangeListeningActivityLocationCallback(this)
    /**
     * The raw GPS position, not the point snapped to the route; openPictures passes it on.
     */
    var lastLocation: LatLng? = null
    /**
     * Each fix passes this into getNavState to pick between route pieces that pass the same spot.
     */
    var navState: NavState? = null
    /**
     * Track ids registered in this activity instance, so each handle is stored at most once per
     * session even if the walker stays near it.
     */
    private val registeredTrackHandles: MutableList<Int?> = mutableListOf()
    /**
     * Ids of instructions already shown, so each is shown and spoken only once.
     */
    private val announcedInstructions: MutableList<Int> = mutableListOf()
    /**
     * Once true, checkChallengeCompleted never opens the dialog again; finishChallenge still calls
     * showResult directly.
     */
    private var resultShown = false
    /**
     * Keyed by symbol id so onActivityResult can find the symbol from the "symbolId" extra.
     */
    private val challengeSymbols = HashMap<Long, Symbol>()

    /**
     * Online the style follows the route type, as on the route details map; offline it is the
     * style the offline regions were downloaded with.
     */
    val styleBuilder: Style.Builder
        get() = Style.Builder().fromUri(
            if (offlineAvailable) "https://apps.routes.example/assets/mapboxstyles/mystyle.json"
            else if (networkData?.routeType == "nodes") "mapbox://styles/exampleuser/ckk49jpvk56xl17nyf6y2fvyn"
            else "mapbox://styles/exampleuser/ckkh9n6tg14v317mz46476268")

    /**
     * Extras and the challenge are read before setContentView, because the theme and the visible
     * buttons depend on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fetchcodeRoute = intent.getStringExtra("fetchcodeRoute")
        source = intent.getStringExtra("source")
        offlineAvailable = intent.getBooleanExtra("offline", false)
        instructions = intent.getStringExtra("instructions")
        isChallenge = source == "challenges"

        userData = Helper.getUserData(applicationContext)
        // 0 is the id used for storage and lookups when no user data is stored.
        navUserId = userData?.id ?: 0

        // The challenge is taken from the user's active challenge group, by the ROUTEID extra.
        if (isChallenge) {
            // setTheme has to come before setContentView to affect the views inflated there.
            setTheme(R.style.MyThemePlay)
            group = Helper.getActiveChallenge(navUserId, applicationContext)
            // With no active group or no route with the ROUTEID extra (default 0), route stays
            // null and the check below ends the screen.
            route = group?.let { Helper.getRouteInChallengeGroup(it, intent.getIntExtra("ROUTEID", 0)) }
            searchLetters = route?.items?.any { it.typeId == 10 } == true
        }

        // AudioManager from the system service; the volume check in playVoice goes through Helper
        // instead.
        am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        tts = TextToSpeech(this, null)

        // Mapbox Access token
        Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN")

        setContentView(R.layout.activity_navigation)
        if (isChallenge) {
            Helper.setPlayTheme(window, applicationContext)
        }

        mapView = findViewById(R.id.mapView)
        imgNodeStart = findViewById(R.id.imgNodeStart)
        txtIntro = findViewById(R.id.txtIntro)
        imgNextNode = findViewById(R.id.imgNextNode)
        txtDistance = findViewById(R.id.txtDistance)
        txtNavStatus = findViewById(R.id.txtNavStatus)
        txtWarning = findViewById(R.id.txtWarning)
        txtInstruction = findViewById(R.id.txtInstruction)
        introPanel = findViewById(R.id.introPanel)
        if (isChallenge) {
            findViewById<View>(R.id.btnChallengeInfo).visibility = View.VISIBLE
            findViewById<View>(R.id.btnFinishChallenge).visibility = View.VISIBLE
            // The pictures button appears only when the route has a picture to search (type 5).
            if (route?.items?.any { it.typeId == 5 } == true) {
                findViewById<View>(R.id.btnPictures).visibility = View.VISIBLE
            }
        }

        // The saved state is forwarded so the MapView can restore itself.
        mapView.onCreate(savedInstanceState)

        // Without a fetch code, or in challenge mode without a route, a message is shown with
        // FinishActivityCallback as its callback and nothing is loaded.
        if (fetchcodeRoute == null || (isChallenge && route == null)) {
            Helper.showMessageOneButtonWithCallback(getString(R.string.noValidFetchCode), "OK", this, false, isChallenge, FinishActivityCallback(this))
        } else {
            // NavigationNetworkDataHandler receives the downloaded route data.
            AsyncTasks.getNavigationData(instructions, fetchcodeRoute, applicationContext, this, true, getString(R.string.rtpLoadMap), NavigationNetworkDataHandler(this))
        }
    }

    /**
     * Adds the node's image (registered per node id by the style) and, for the first and the last
     * node of the route, the start or stop marker.
     */
    fun addSelectedNode(chosenNode: Node, segmentBetweenNodes: SegmentBetweenNodes?) {
        // The coordinate list is read as latitude first and longitude last, and the node id is
        // attached as the symbol's data.
        val symbolOptions = SymbolOptions()
                .withLatLng(LatLng(chosenNode.geometry.coordinates.first(), chosenNode.geometry.coordinates.last()))
                .withIconImage("node${chosenNode.properties.id}")
                .withIconSize(1.0f)
                .withData(JsonPrimitive(chosenNode.properties.id))
        val symbol = symbolManagerNodes.create(symbolOptions)
        symbol.symbolSortKey = 4.0f
        // Kept with the segment when one is given, so the segment knows its node symbols.
        segmentBetweenNodes?.nodeSymbols?.add(symbol)

        // last() throws when the segment list or the last segment's node list is empty; the safe
        // calls only cover null.
        val lastNodeId = networkData?.segments?.last()?.nodes?.last()?.properties?.id
        // The first clicked node always gets the start marker, even when it is also the route's
        // last node; for example, a one-node list gives "startRoute".
        val marker = if (clickedNodes.size == 1) "startRoute" else if (chosenNode.properties.id == lastNodeId) "stopRoute" else null
        if (marker != null) {
            val markerSymbol = symbolManagerBetween.create(SymbolOptions()
                    .withLatLng(LatLng(chosenNode.geometry.coordinates.first(), chosenNode.geometry.coordinates.last()))
                    .withIconImage(marker)
                    .withIconOffset(if (marker == "startRoute") arrayOf(0f, -25f) else arrayOf(0f, 25f))
                    .withDraggable(false)
                    .withIconSize(0.9f)
                    .withData(JsonPrimitive(chosenNode.properties.id)))
            // 3.6 keeps these markers below the node symbols at 4.
            markerSymbol.symbolSortKey = 3.6f
            betweenSymbols.add(markerSymbol)
        }
    }

    /**
     * Draws one segment's line with a direction arrow per inline track; node routes are blue,
     * tracks purple.
     */
    fun drawTrack(track: SegmentBetweenNodes) {
        val lineColor = if (networkData?.routeType == "nodes") Color.argb(255, 0, 162, 215) else Color.argb(255, 139, 45, 176)
        // The line is stored on the segment; the gap width draws it as two parallel lines.
        track.line = lineManagerTracks.create(LineOptions()
                .withLatLngs(track.track)
                .withLineColor(ColorUtils.colorToRgbaString(lineColor))
                .withLineGapWidth(2f)
                .withLineWidth(3f))
        // One arrow per inline track, placed at its arrow location and turned by its bearing.
        for (direction in track.inlineTracks) {
            val symbol = symbolManagerDirections.create(SymbolOptions()
                    .withLatLng(direction.directionArrow?.location)
                    .withIconImage("directionArrow")
                    .withIconSize(0.5f)
                    .withIconRotate(direction.directionArrow?.bearing?.toFloat())
                    .withDraggable(false))
            symbol.symbolSortKey = 1f
            track.directionSymbols.add(symbol)
        }
    }

    fun setTotalDistance() {
        // Segment distances are summed as km; for example 1.25 + 2.2 gives "3.5 km" (rounded half
        // up by the formatter).
        val totalDistance = addedSegments.sumOf { it.distance }
        // The replace turns a decimal comma from locales that use one into a point.
        txtDistance?.text = String.format("%.1f", totalDistance).replace(",", ".") + " km"
    }

    /**
     * A node's number on the node background (the start marker for a track without nodes).
     */
    fun getNodeDrawable(node: NavigationNode): Drawable? {
        // A route without nodes gets the start marker for every node.
        if (!hasNodes) {
            return ContextCompat.getDrawable(applicationContext, R.drawable.marker_start)
        }
        val path = if (isChallenge) "drawable/node_play" else "drawable/node_selected"
        val color = ContextCompat.getColor(applicationContext, if (isChallenge) R.color.playRoutesColor else R.color.Dark)
        // Looks the drawable up by name in the app's namespace; the result is 0 when no such name
        // exists.
        val id = resources.getIdentifier(path, null, getString(R.string.namespace))
        return CreateNodeImage.writeTextOnDrawable(id, node.label, applicationContext, color, 24)
    }

    /**
     * Challenge items on the map; letters (type 10) and pictures to search (type 5) are not
     * among them.
     */
    fun enableChallenges() {
        // Icons: not completed gives "challenge", completed with points "challengeOK", completed
        // with 0 points "challengeError".
        route?.items?.filter { it.typeId != 5 && it.typeId != 10 }?.forEach { item ->
            val icon = if (item.completed != 1) "challenge" else if (item.pointsScored > 0) "challengeOK" else "challengeError"
            val symbol = symbolManagerChallenges.create(SymbolOptions()
                    .withLatLng(LatLng(item.latitude, item.longitude))
                    .withIconImage(icon)
                    .withIconSize(1.0f)
                    .withData(JsonPrimitive(item.id)))
            symbol.symbolSortKey = 6.0f
            // onActivityResult finds the symbol here to change its icon.
            challengeSymbols[symbol.id] = symbol
        }
    }

    /**
     * The letters (type 10) not collected yet.
     */
    fun enableLetters() {
        // Letters already collected are left out; searchLetters clears the layer and calls this
        // again to redraw.
        route?.items?.filter { it.typeId == 10 && it.completed != 1 }?.forEach { item ->
            symbolManagerLetters.create(SymbolOptions()
                    .withLatLng(LatLng(item.latitude, item.longitude))
                    .withIconImage("letter")
                    .withIconSize(1.0f)
                    .withData(JsonPrimitive(item.id)))
        }
    }

    /**
     * The route's track handles, visited or not, when the showVisited setting is on.
     */
    fun enableTrackHandles() {
        // Both the setting and the handle list are needed; the work runs off the main thread in
        // TrackHandlesAsyncBlock.
        if (Helper.showVisitedOnMap(applicationContext) && networkData?.trackHandlesForMap != null) {
            doAsync(TrackHandlesAsyncBlock(this))
        }
    }

    fun startGps(v: View) {
        // The yes/no dialog's StartGpsDialogCallback leads to EnableGpsRunnable, which calls
        // enableGPS.
        Helper.showMessageTwoButtons(getString(R.string.navStartGps), getString(R.string.rtpJa), getString(R.string.rtpNee), this, true, isChallenge, StartGpsDialogCallback(this))
    }

    /**
     * No permission check is made here, so location permission must already be granted when this
     * runs.
     */
    @SuppressLint("MissingPermission")
    fun enableGPS() {
        introPanel?.visibility = View.GONE
        // The start time is set when GPS starts, not when the route loads.
        networkData?.navigationObject?.startTime = System.currentTimeMillis()
        locationEngine = LocationEngineProvider.getBestLocationEngine(this)
        // A fix is asked for every 1000 ms at high accuracy.
        val request = LocationEngineRequest.Builder(1000)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .build()
        // Callbacks come on the main looper, so updateLocation can change views and map symbols
        // directly.
        locationEngine?.requestLocationUpdates(request, callback, mainLooper)
    }

    /**
     * One GPS position: shown on the map, snapped to the route, then track handles, instructions,
     * challenge items and letters near it are handled.
     */
    fun updateLocation(location: Location) {
        // The first fix ends any loader dialog still shown.
        loaderDialog?.dismiss()
        loaderDialog = null
        // ChallengePicturesToSearchActivity follows the position through this broadcast.
        sendBroadcast(Intent("be.misano.Broadcast").putExtra("locationLatitude", location.latitude).putExtra("locationLongitude", location.longitude))
        val position = LatLng(location.latitude, location.longitude)
        lastLocation = position
        // Until the style is loaded only the broadcast and lastLocation happen; the snapping and
        // map work below wait for it.
        if (!this::mapBoxStyle.isInitialized) return

        // The location marker is replaced, not moved, on each fix.
        symbolManagerLocation.deleteAll()
        symbolManagerLocation.create(SymbolOptions().withLatLng(position).withIconImage("myLocation").withIconSize(1.0f))

        val previous = navState
        navState = networkData?.navigationObject?.let { getNavState(position, it, previous) }
        showNavState(navState)
        // Leaving the route sounds the alarm once, when the alarmDev setting is on.
        if (navState?.showWarning == true && previous?.showWarning != true && Helper.playAlarm(applicationContext)) {
            playVoice(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        }

        // The map turns with the route (or the heading) only when the setBearing setting is on.
        val bearing = if (Helper.setHeading(applicationContext)) navState?.bearingTrack ?: location.bearing.toDouble() else 0.0
        // The user's zoom is kept, with 16 when the camera position is null; the move takes 500
        // ms.
        mapboxMapGeneral?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                .target(position)
                .zoom(mapboxMapGeneral?.cameraPosition?.zoom ?: 16.0)
                .bearing(bearing)
                .build()), 500)

        if (registerTracksActive && Helper.registerTracks(applicationContext)) {
            registerTrackHandles(position)
        }
        if (networkData?.navigationInstructions != null) {
            showInstruction(position)
        }
        if (isChallenge) {
            // Every item type counts here, letters and pictures included.
            nearChallenges = route?.items?.filter { isNear(it.latitude, it.longitude, position) }?.map { it.id }?.toMutableList() ?: mutableListOf()
            if (searchLetters) {
                searchLetters(position)
            }
        }
    }

    /**
     * Snaps the position to the nearest piece of the route. Where the route passes the position
     * more than once, the piece closest to the distance already travelled wins.
     */
    fun getNavState(position: LatLng, navigationObject: NavigationObject, previous: NavState?): NavState? {
        // For every consecutive pair of path points, the position is projected onto that piece.
        // Requires each path point's subDistance to be the km from its segment's first point,
        // since distance along the segment is built from it.
        val candidates = ArrayList<ClosestPoint>()
        // Per candidate: the distance along the route and the start of its piece.
        val travelled = IdentityHashMap<ClosestPoint, Double>()
        val pieceStart = IdentityHashMap<ClosestPoint, LatLng>()
        var segmentStart = 0.0
        for (segment in navigationObject.segments) {
            for (i in 1 until segment.path.size) {
                val start = LatLng(segment.path[i - 1].latitude, segment.path[i - 1].longitude)
                val end = LatLng(segment.path[i].latitude, segment.path[i].longitude)
                val closest = Helper.closestPointToLine(position, start, end)
                val onSegment = segment.path[i - 1].subDistance + GeoCalculations.calculateDistance(start.latitude, start.longitude, closest.latitude, closest.longitude)
                val candidate = ClosestPoint(GeoCalculations.calculateDistance(position.latitude, position.longitude, closest.latitude, closest.longitude),
                        closest, segment, end, segment.path.last().subDistance - onSegment, 0.0)
                travelled[candidate] = segmentStart + onSegment
                pieceStart[candidate] = start
                candidates.add(candidate)
            }
            // After the loop, segmentStart is the total length of the route.
            segmentStart += segment.path.lastOrNull()?.subDistance ?: 0.0
        }
        // No piece exists when every path has fewer than two points; navState becomes null and
        // showNavState does nothing.
        if (candidates.isEmpty()) return null

        // The previous distance travelled: with a 10 km route and a previous distanceToEnd of 7 km
        // this is 3 km.
        val lastTravelled = previous?.let { segmentStart - it.distanceToEnd }
        val onRoute = candidates.filter { it.closestDistance <= NEAR_KM }
        // With no previous state the difference is the distance to the route. Example: the route
        // passes the spot at 3.0 and 8.2 km and lastTravelled is 3.1; the differences are 0.1 and
        // 5.1.
        onRoute.forEach { it.difference = if (lastTravelled == null) it.closestDistance else Math.abs(travelled[it]!! - lastTravelled) }
        // When no piece lies within NEAR_KM, the nearest piece overall is taken; the !! holds
        // because candidates is not empty here.
        val best = onRoute.sortedWith(ClosestPointDifferenceComparator()).firstOrNull() ?: candidates.minByOrNull { it.closestDistance }!!

        val segment = best.closestNavSegment
        val previousSegment = navigationObject.currentSegment
        // Moving to a segment with a higher order marks the left segment's end node done; going
        // back removes nothing, and a jump over several segments marks only the one left.
        if (previousSegment != null && segment.order > previousSegment.order) {
            navigationObject.nodesDone.add(previousSegment.endNode.id)
        }
        navigationObject.currentSegment = segment
        navigationObject.currentTime = System.currentTimeMillis()

        val distanceToEnd = segmentStart - travelled[best]!!
        val showWarning = best.closestDistance > NEAR_KM
        // Off route wins over arrival: status 1 off route, 2 within 40 m of the end (for example
        // 0.03 km left), otherwise 0.
        val status = if (showWarning) 1 else if (distanceToEnd <= NEAR_KM) 2 else 0
        // The bearing runs from the chosen piece's start to its end. The last argument is true
        // when on route but more than 40 m behind the previous point: from 3.1 km back to 3.0 km,
        // 3.0 is below 3.06.
        return NavState(NavigationCoordinate(best.closestPoint.latitude, best.closestPoint.longitude, segment.path.last().subDistance - best.distanceToNextNode),
                status, best.distanceToNextNode, distanceToEnd, segment, showWarning,
                Helper.getBearing(pieceStart[best]!!.latitude, pieceStart[best]!!.longitude, best.nextVertex.latitude, best.nextVertex.longitude),
                lastTravelled != null && !showWarning && travelled[best]!! < lastTravelled - NEAR_KM)
    }

    private fun showNavState(state: NavState?) {
        if (state == null) return
        // Distances are km; two decimals for the next node, one for the end, each with a point as
        // separator.
        val toEnd = String.format("%.1f", state.distanceToEnd).replace(",", ".")
        txtNavStatus?.text = if (hasNodes && state.navSegment != null) {
            imgNextNode?.setImageDrawable(getNodeDrawable(state.navSegment!!.endNode))
            // The node image is shown here but never hidden again by this method.
            imgNextNode?.visibility = View.VISIBLE
            String.format(getString(R.string.navToNextNode), state.navSegment!!.endNode.label,
                    String.format("%.2f", state.distanceToNextNode).replace(",", "."), toEnd)
        } else {
            String.format(getString(R.string.navToEnd), toEnd)
        }
        // The warning shows arrival first, then off route, then wrong direction.
        txtWarning?.visibility = if (state.showWarning || state.wrongDirection == true || state.status == 2) View.VISIBLE else View.GONE
        txtWarning?.text = getString(if (state.status == 2) R.string.navArrived else if (state.showWarning) R.string.navOffRoute else R.string.navWrongDirection)
    }

    /**
     * The downloaded instruction that starts at this position is shown once.
     */
    private fun showInstruction(position: LatLng) {
        // Instructions are taken in their order; at most one new one is shown per fix.
        val instruction = networkData?.navigationInstructions?.sortedBy { it.order }?.firstOrNull {
            !announcedInstructions.contains(it.id) && isNear(it.startLatitude, it.startLongitude, position)
        } ?: return
        announcedInstructions.add(instruction.id)
        // Falls back to the direction text when there is no instruction text.
        txtInstruction?.text = instruction.instruction ?: instruction.direction
        txtInstruction?.visibility = View.VISIBLE
        if (Helper.useVoiceNav(applicationContext)) {
            // QUEUE_ADD lets an earlier instruction finish first; the id is the utterance id.
            tts?.speak(txtInstruction?.text, TextToSpeech.QUEUE_ADD, null, instruction.id.toString())
        }
    }

    /**
     * Plays a sound (the device's alarm sound when the walker leaves the route) unless the media
     * volume is off.
     */
    fun playVoice(sound: Uri) {
        // A media volume of 0 plays nothing.
        if (Helper.getCurrentVolume(applicationContext) == 0) return
        try {
            // The player starts once prepared and is released on completion; errors go to
            // PlayVoiceErrorListener. Exceptions while setting it up are swallowed.
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setOnPreparedListener { it.start() }
            mediaPlayer.setOnCompletionListener { it.release() }
            mediaPlayer.setOnErrorListener(PlayVoiceErrorListener)
            mediaPlayer.setDataSource(applicationContext, sound)
            mediaPlayer.prepareAsync()
        } catch (ex: Exception) {
        }
    }

    /**
     * A track handle passed on the route is stored in completed_track_handles (a new visit, or a
     * new date for a handle visited before) and shown as visited.
     */
    private fun registerTrackHandles(position: LatLng) {
        // Only handles within NEAR_KM that were not registered in this session.
        val handles = networkData?.trackHandlesForMap?.filter {
            !registeredTrackHandles.contains(it.trackid) && isNear(it.latitude, it.longitude, position)
        } ?: return
        for (handle in handles) {
            // The visit date, sync and delete flags and mode are set on the object before it is
            // stored.
            handle.dateVisited = Date()
            handle.setDate_in_milliseconds()
            handle.synced = 0
            handle.deleted = 0
            handle.mode = "g" // gps
            val dbHelper = DbHelper(applicationContext, "SavedRoutes")
            dbHelper.openOrCreateDb()
            // A handle visited before is updated; a new one is inserted.
            if (handle.visited == 1) {
                dbHelper.updateCompletedTrackHandle(handle, navUserId)
                dbHelper.close()
            } else {
                // closes the database itself
                dbHelper.insertCompletedTrackHandle(handle, navUserId)
            }
            // Marked visited so the redraw shows it as visited.
            handle.visited = 1
            registeredTrackHandles.add(handle.trackid)
        }
        // The layer is redrawn only when something was registered and the layer exists.
        if (handles.isNotEmpty() && this::symbolManagerTrackHandles.isInitialized) {
            symbolManagerTrackHandles.deleteAll()
            enableTrackHandles()
        }
    }

    /**
     * Collects the letters (type 10) at this position, stores them with the challenge group and
     * shows the letters found so far, in the order of their questions.
     */
    fun searchLetters(position: LatLng) {
        // Every uncollected letter near the position is collected at once.
        val found = route?.items?.filter { it.typeId == 10 && it.completed != 1 && isNear(it.latitude, it.longitude, position) }
        if (found.isNullOrEmpty()) return
        for (item in found) {
            item.challengeCompletedTimeStamp = System.currentTimeMillis()
            item.completed = 1
            // Found by being near it, scored as ChallengePicturesToSearchActivity scores a found
            // picture; a letter with points counts as collected (ChallengeType1Activity).
            item.pointsScored = 1
            item.secsToComplete = 0
        }
        val dbHelper = DbHelper(applicationContext, "SavedRoutes")
        dbHelper.openOrCreateDb()
        // group must be set; in challenge mode route comes from group, so it is whenever route is.
        dbHelper.updateChallengeGroup(group!!, group!!.id, navUserId)
        dbHelper.close()
        // The route is read back from the newly activated group, or kept when it is not found
        // there.
        reloadChallenge(Helper.setNewActivatedChallenge(group!!.id, navUserId, applicationContext))
        symbolManagerLetters.deleteAll()
        enableLetters()
        // All letters collected so far, this fix's included, joined in question order; for example
        // a new "A" after an earlier "M" shows "A" and the joined word.
        val letters = route!!.items!!.filter { it.typeId == 10 && it.pointsScored > 0 }
            .sortedWith(ChallengeItemQuestionComparator())
            .joinToString("") { it.answer1 }
        // Completion is checked only after the message is closed.
        Helper.showMessageOneButtonWithCallback(String.format(getString(R.string.letterFound), found.joinToString("") { it.answer1 }, letters), "OK", this, false, isChallenge) {
            checkChallengeCompleted()
        }
    }

    /**
     * A null group leaves both group and route as they are.
     */
    private fun reloadChallenge(activeGroup: ChallengeGroup?) {
        if (activeGroup != null && route != null) {
            group = activeGroup
            route = Helper.getRouteInChallengeGroup(activeGroup, route!!.id) ?: route
        }
    }

    private fun checkChallengeCompleted() {
        // An empty item list counts as completed, since all is true on an empty list.
        if (!resultShown && route?.items?.all { it.completed == 1 } == true) {
            showResult()
        }
    }

    /**
     * The score dialog: the first time a challenge is completed with the choice to show the
     * name in the ranking (FirstCompletionResultCallback), afterwards the score again
     * (CompletedAgainResultCallback).
     */
    fun showResult() {
        // Set before the dialog, so later checks do not open a second one.
        resultShown = true
        // Needs route, its items and group to be non-null, or it throws.
        val points = route!!.items!!.sumOf { it.pointsScored }
        // FirstCompletionScoreCallback sets completed to 1, so a later result uses the
        // completed-again dialog.
        if (route!!.completed == 1) {
            Helper.showCompletedChallengeAgainDialog(points, group!!, applicationContext, this, true, isChallenge, CompletedAgainResultCallback(this))
        } else {
            Helper.showCompletedChallengeDialog(points, group!!, applicationContext, this, true, isChallenge, FirstCompletionResultCallback(this))
        }
    }

    /**
     * Calls showResult directly, so this works even after the result was shown once.
     */
    fun finishChallenge(v: View) {
        showResult()
    }

    fun openSettings(v: View) {
        val settings = Intent(this, ActivityNavigationSettings::class.java)
        settings.putExtra("hasNodes", hasNodes)
        settings.putExtra("isChallenge", isChallenge)
        settings.putExtra("isVirtualNetwork", isVirtualRoute)
        // The settings screen is told whether downloaded instructions exist.
        settings.putExtra("hasDownloadedInstructions", networkData?.navigationInstructions != null)
        startActivity(settings)
    }

    fun openNodeList(v: View) {
        val nodeList = Intent(this, NodeListActivity::class.java)
        nodeList.putExtra("fetchcodeRoute", fetchcodeRoute)
        nodeList.putExtra("isChallenge", isChallenge)
        nodeList.putExtra("routeKind", networkData?.routeType)
        startActivity(nodeList)
    }

    fun openChallengeInfo(v: View) {
        val info = Intent(this, ChallengeInstructionsActivity::class.java)
        // route!! throws outside challenge mode; the info button is only made visible in challenge
        // mode.
        info.putExtra("ROUTEID", route!!.id)
        info.putExtra("showClose", true)
        startActivity(info)
    }

    fun openPictures(v: View) {
        val pictures = Intent(this, ChallengePicturesToSearchActivity::class.java)
        pictures.putExtra("ROUTEID", route!!.id)
        // Without a fix yet, 0.0 is sent with "gps" false.
        pictures.putExtra("locationLatitude", lastLocation?.latitude ?: 0.0)
        pictures.putExtra("locationLongitude", lastLocation?.longitude ?: 0.0)
        pictures.putExtra("gps", lastLocation != null)
        startActivity(pictures)
    }

    /**
     * A challenge item screen (request 1001) has stored its result in the active challenge group;
     * its symbol shows whether points were scored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1001; without data only challengeIsOpen is cleared.
        if (requestCode == 1001) {
            challengeIsOpen = false
            if (data != null) {
                reloadChallenge(Helper.getActiveChallenge(navUserId, applicationContext))
                // The item is looked up after the reload, so it carries the stored result.
                val chItem = Helper.getChallengeItemInRoute(route!!, data.getIntExtra("challengeId", 0))
                // symbolId defaults to 0, which normally matches no symbol; the icon update is
                // then skipped.
                val symbol = challengeSymbols[data.getLongExtra("symbolId", 0)]
                if (chItem != null && symbol != null && chItem.completed == 1) {
                    symbol.iconImage = if (chItem.pointsScored > 0) "challengeOK" else "challengeError"
                    symbolManagerChallenges.update(symbol)
                }
                // Runs whether or not the item was completed.
                checkChallengeCompleted()
            }
        }
    }

    /**
     * Inclusive: a distance of exactly 0.04 km counts as near.
     */
    private fun isNear(latitude: Double, longitude: Double, position: LatLng): Boolean {
        return GeoCalculations.calculateDistance(latitude, longitude, position.latitude, position.longitude) <= NEAR_KM
    }

    // Mapbox life cycle
    public override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    public override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Pictures found in ChallengePicturesToSearchActivity are in the active group by now.
        if (isChallenge && !challengeIsOpen && this::mapBoxStyle.isInitialized) {
            reloadChallenge(Helper.getActiveChallenge(navUserId, applicationContext))
            checkChallengeCompleted()
        }
    }

    public override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    public override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * Updates stop here rather than in onPause; the loader and speech engine are released before
     * the MapView.
     */
    public override fun onDestroy() {
        super.onDestroy()
        // Updates go on while another screen is on top (the pictures screen follows them), and
        // stop here.
        locationEngine?.removeLocationUpdates(callback)
        loaderDialog?.dismiss()
        tts?.shutdown()
        mapView.onDestroy()
    }

    /**
     * Holds the activity through a WeakReference, so the location engine does not keep a
     * destroyed activity alive.
     */
    inner class LocationChangeListeningActivityLocationCallback constructor(activity: NavigationActivity) :
        LocationEngineCallback<LocationEngineResult> {
        /**
         * get() returns null once the activity is collected, and both callbacks then do nothing.
         */
        private val activityWeakReference = WeakReference(activity)

        override fun onSuccess(result: LocationEngineResult?) {
            // A result without a location is ignored.
            val location = result?.lastLocation ?: return
            activityWeakReference.get()?.updateLocation(location)
        }

        override fun onFailure(exception: Exception) {
            // A failure only clears the loader; no new request is made.
            activityWeakReference.get()?.loaderDialog?.dismiss()
            activityWeakReference.get()?.loaderDialog = null
        }
    }

    companion object {
        // The code's own "near" distance in km (ChallengePicturesToSearchActivity, 40 m); also
        // how far from the route a position is still on it.
        const val NEAR_KM = 0.04
    }
}
