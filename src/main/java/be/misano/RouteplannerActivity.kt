package be.misano

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.DialogDataAdapter
import be.misano.infrastructure.DialogPoi
import be.misano.infrastructure.DialogPoiAdapter
import be.misano.infrastructure.DialogSelector
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser
import be.misano.infrastructure.NetworkData
import be.misano.infrastructure.Node
import be.misano.infrastructure.Poi
import be.misano.infrastructure.SearchPlace
import be.misano.infrastructure.SegmentBetweenNodes
import be.misano.infrastructure.TrackHandle

import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.utils.ColorUtils

import java.text.SimpleDateFormat

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.doAsync

/**
 * The route planner: a map of the node network on which a route is planned by tapping nodes.
 * NetworkDataHandler loads the network, MapReadyCallback and StyleLoadedListener set up the map,
 * and the listeners, tasks and the toolbar menu work on the members below.
 */
class RouteplannerActivity : AppCompatActivity(), DialogPoiAdapter.RecyclerViewPoiItemClickListener,
    DialogDataAdapter.RecyclerViewItemClickListener {

    var networkData: NetworkData? = null
    var fetchcodeRoute: String? = null
    var userData: MobileUser? = null

    // The route: the tapped nodes in order, and one segment per pair of consecutive nodes.
    var clickedNodes: MutableList<Node> = mutableListOf()
    var addedSegments: MutableList<SegmentBetweenNodes> = mutableListOf()
    var nodeListString: String = ""
    var totalDistance: Double = 0.0

    // 0 plans a route by tapping nodes, 1 builds a "surprise me" loop from the tapped node.
    var routeMode: Int = 0

    var dialogPoi: DialogPoi? = null
    var poiTypesToShow: MutableList<Int> = mutableListOf()
    var visiblePoi: List<Poi>? = null
    var showPoiOnMap: Boolean = true

    var visibleTrackHandles: List<TrackHandle>? = null
    var thOnMap: MutableList<Marker> = mutableListOf()
    var clickedTrackHandle: Marker? = null
    lateinit var trackhandle_done: Icon
    lateinit var trackhandle_not_done: Icon

    lateinit var mapView: MapView
    var mapboxMapGeneral: MapboxMap? = null
    lateinit var mapBoxStyle: Style
    lateinit var lineManagerTracks: LineManager
    lateinit var symbolManagerPoi: SymbolManager
    lateinit var symbolManagerDirections: SymbolManager
    lateinit var symbolManagerNodes: SymbolManager
    lateinit var symbolManagerBetween: SymbolManager

    var btnLocation: View? = null
    private var txtTotalDistance: TextView? = null
    private var toolBar: Toolbar? = null

    private var locationEngine: LocationEngine? = null
    private var locationMarker: Marker? = null
    private var loaderDialog: Dialog? = null
    private val callback: LocationChangeListeningActivityLocationCallback = LocationChangeListeningActivityLocationCallback(this)

    private var tapHandled = false
    private var searchingPath = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN")

        setContentView(R.layout.activity_routeplanner)

        mapView = findViewById(R.id.mapView)
        txtTotalDistance = findViewById(R.id.totalDistanceRoute)
        btnLocation = findViewById(R.id.btnLocation)
        mapView.onCreate(savedInstanceState)

        // A route code (from import, a QR code or a route's details) is drawn once the map is ready.
        fetchcodeRoute = intent.getStringExtra("fetchcodeRoute")
        userData = Helper.getUserData(applicationContext)
        showPoiOnMap = Helper.showPoiOnMap(applicationContext)

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = intent.getStringExtra("title")
        toolBar?.inflateMenu(R.menu.menu_items_routeplanner)
        toolBar?.setOnMenuItemClickListener(RouteplannerMenuItemClickListener(this))

        val iconFactory = IconFactory.getInstance(this)
        trackhandle_done = iconFactory.fromResource(R.drawable.track_done)
        trackhandle_not_done = iconFactory.fromResource(R.drawable.track_not_done)

        setTotalDistance()

        // The map is set up only after the network data has been loaded (NetworkDataHandler).
        AsyncTasks.getNetworkDataWithSegments(fetchcodeRoute, applicationContext, this, true,
            getString(R.string.rtpLoadMap), NetworkDataHandler(this, Helper.getLastLocation(applicationContext)))
    }

    /**
     * Marks a node of the route on the map. The first node and the end node of each segment are
     * route points: they also get a handle on symbolManagerBetween that can be dragged to another
     * node (SymbolDragListener) when the settings allow editing. The node id is the symbols' data.
     */
    fun addSelectedNode(chosenNode: Node, segmentBetweenNodes: SegmentBetweenNodes?) {
        val latLng = LatLng(chosenNode.geometry.coordinates.first(), chosenNode.geometry.coordinates.last())
        val symbol = symbolManagerNodes.create(SymbolOptions()
                .withLatLng(latLng)
                .withIconImage("nodeSelected")
                .withTextField(chosenNode.properties.label)
                .withTextColor("#22627b")
                .withTextFont(arrayOf("Roboto Bold", "Arial Unicode MS Regular"))
                .withTextSize(13.0f)
                .withTextOffset(arrayOf(0f, 0.15f))
                .withIconSize(1.05f)
                .withData(JsonPrimitive(chosenNode.properties.id)))
        symbol.symbolSortKey = symbol.id.toFloat()

        if (segmentBetweenNodes == null || segmentBetweenNodes.nodes.last() === chosenNode) {
            val handle = symbolManagerBetween.create(SymbolOptions()
                    .withLatLng(latLng)
                    .withIconImage(if (clickedNodes.size <= 1) "startRoute" else "betweenRoute")
                    .withIconSize(0.9f)
                    .withDraggable(Helper.showEditNodes(applicationContext))
                    .withData(JsonPrimitive(chosenNode.properties.id)))
            handle.symbolSortKey = 3.6f
        }
    }

    /**
     * Draws one segment as a line with a direction arrow for each of its inline tracks.
     */
    fun drawTrack(track: SegmentBetweenNodes) {
        val lineOptions = LineOptions()
                .withLatLngs(track.track)
                .withLineColor(ColorUtils.colorToRgbaString(Color.argb(255, 0, 162, 215)))
                .withLineGapWidth(2f)
                .withLineWidth(3f)
        track.line = lineManagerTracks.create(lineOptions)

        for (direction in track.inlineTracks) {
            val symbol = symbolManagerDirections.create(SymbolOptions()
                    .withLatLng(direction.directionArrow?.location)
                    .withIconImage("directionArrow")
                    .withIconSize(0.5f)
                    .withIconRotate(direction.directionArrow?.bearing?.toFloat())
                    .withDraggable(false))
            symbol.symbolSortKey = 1f
        }
    }

    /**
     * Sums the segments, keeps the node list for sharing and shows the distance, e.g. "12.3 km".
     */
    fun setTotalDistance() {
        totalDistance = addedSegments.sumOf { it.distance }
        nodeListString = Helper.getNodeListStringForSegments(addedSegments)
        txtTotalDistance?.text = String.format("%.1f", totalDistance).replace(",", ".") + " km"
    }

    /**
     * Removes the route from the map and forgets it.
     */
    fun clearMap() {
        lineManagerTracks.deleteAll()
        symbolManagerNodes.deleteAll()
        symbolManagerBetween.deleteAll()
        symbolManagerDirections.deleteAll()
        clickedNodes.clear()
        addedSegments.clear()
        setTotalDistance()
    }

    /**
     * Draws a whole route again: its first node, then per segment its line and nodes.
     */
    private fun showRoute(segments: List<SegmentBetweenNodes>) {
        clearMap()
        clickedNodes.add(segments.first().nodes.first())
        addSelectedNode(segments.first().nodes.first(), null)
        for (segment in segments) {
            clickedNodes.add(segment.nodes.last())
            drawTrack(segment)
            for (index in 1 until segment.nodes.size)
                addSelectedNode(segment.nodes[index], segment)
            addedSegments.add(segment)
        }
        setTotalDistance()
    }

    /**
     * A tapped node becomes the next point of the route: the path from the last point to it is
     * searched in the network (A*) and added.
     */
    fun onNodeClick(nodeId: Int) {
        // A tap while a path is being searched would start from the wrong point, so it is ignored.
        if (isSecondCallOfTap() || searchingPath)
            return
        val chosenNode = networkData?.nodes?.firstOrNull { it.properties.id == nodeId } ?: return

        if (clickedNodes.isEmpty()) {
            clickedNodes.add(chosenNode)
            addSelectedNode(chosenNode, null)
            setTotalDistance()
            return
        }
        if (clickedNodes.last().properties.id == nodeId) {
            Helper.showMessageOneButtonWithCallback(getString(R.string.rtpSameNode), "OK", this, true, callback = NodeClickIgnore)
            return
        }

        searchingPath = true
        AsyncTasks.getPathBetweenNodes(networkData?.nodes!!, networkData?.tracks!!, clickedNodes.last(), chosenNode,
            applicationContext, this, true, getString(R.string.calcRoute)) { segments ->
            searchingPath = false
            if (segments == null || segments.isEmpty()) {
                Helper.showMessageOneButtonWithCallback(getString(R.string.noRouteFound), "OK", this, true, callback = NodeClickNoRouteIgnore)
            } else {
                for (segment in segments) {
                    clickedNodes.add(segment.nodes.last())
                    drawTrack(segment)
                    for (index in 1 until segment.nodes.size)
                        addSelectedNode(segment.nodes[index], segment)
                    addedSegments.add(segment)
                }
                setTotalDistance()
            }
        }
    }

    /**
     * A tap on a node of the route reaches both the map's node layer (MapReadyCallback) and the
     * node's symbol (SymbolClickListener); only the first call handles it.
     */
    private fun isSecondCallOfTap(): Boolean {
        if (tapHandled)
            return true
        tapHandled = true
        Handler(Looper.getMainLooper()).post { tapHandled = false }
        return false
    }

    /**
     * Asks the length of a loop that starts and ends at the tapped node (SurpriseMeDialogCallback).
     */
    fun showSurpriseMeDialog(nodeId: Int) {
        if (isSecondCallOfTap())
            return
        val chosenNode = networkData?.nodes?.firstOrNull { it.properties.id == nodeId } ?: return
        val minDistance = Ref.IntRef()
        minDistance.element = 5
        val maxDistance = Ref.IntRef()
        maxDistance.element = 30

        val message = String.format(getString(R.string.rtpSurpriseMe), chosenNode.properties.label, minDistance.element, maxDistance.element)
        Helper.showInputTwoButtons(message, getString(R.string.rtpLoopCancel), getString(R.string.ga_verder), "km", this, true,
            SurpriseMeDialogCallback(this, minDistance, maxDistance, chosenNode))
    }

    /**
     * Shows a track handle with its state; TrackHandleDialogListener marks it visited or resets it.
     */
    fun showTrackHandle(trackHandleId: Int) {
        val chosenTh = networkData?.trackHandles?.firstOrNull { it.id == trackHandleId } ?: return
        val message = if (chosenTh.visited == 0 || chosenTh.dateVisited == null) {
            getString(R.string.th0)
        } else {
            getString(R.string.routeplanner_3) + " " + SimpleDateFormat("dd/MM/yyyy").format(chosenTh.dateVisited) + "."
        }
        Helper.showTrackHandleDialog(chosenTh, message, this, applicationContext, true, TrackHandleDialogListener(this, chosenTh))
    }

    /**
     * Replaces the track handle markers by those inside the visible part of the map.
     */
    fun showTrackHandlesOnMap() {
        val bounds = mapboxMapGeneral?.projection?.visibleRegion?.latLngBounds ?: return
        for (marker in thOnMap)
            mapboxMapGeneral?.removeMarker(marker)
        thOnMap.clear()
        if (networkData?.trackHandles == null)
            return
        doAsync { VisibleTrackHandlesTask(this@RouteplannerActivity, bounds).invoke(this) }
    }

    /**
     * Replaces the POI symbols by those of the chosen types inside the visible part of the map.
     */
    fun showSelectedPoiOnMap() {
        if (!::symbolManagerPoi.isInitialized)
            return
        symbolManagerPoi.deleteAll()
        val bounds = mapboxMapGeneral?.projection?.visibleRegion?.latLngBounds ?: return
        if (!showPoiOnMap || networkData?.poi == null)
            return
        doAsync { PoiVisibilityTask(this@RouteplannerActivity, bounds).invoke(this) }
    }

    override fun changePoiTypesToShow(typeId: Int, action: String) {
        if (action == "add") {
            if (!poiTypesToShow.contains(typeId))
                poiTypesToShow.add(typeId)
        } else {
            poiTypesToShow.remove(typeId)
        }
    }

    override fun changeRouteMode(mode: Int) {
        routeMode = mode
    }

    fun openPoi(poiId: Int) {
        val intent = Intent(this, PoiActivity::class.java)
        intent.putExtra("poiId", poiId)
        startActivity(intent)
    }

    /**
     * Chooses between planning by tapping nodes and a "surprise me" loop.
     */
    fun chooseRouteMode(v: View) {
        val modes = arrayOf(getString(R.string.rtpModePlan), getString(R.string.rtpModeSurprise))
        val adapter = DialogDataAdapter(modes, listOf(R.drawable.node_selected, R.drawable.marker_start), R.drawable.ic_check_primary, routeMode, this)
        DialogSelector(this, adapter).show()
    }

    /**
     * Calculates the route again in the opposite direction.
     */
    fun reverseRoute(v: View) {
        if (clickedNodes.size < 2) {
            Helper.showMessageOneButton(getString(R.string.route_uitstippelen), "OK", this, true)
            return
        }
        AsyncTasks.reverseRoute(networkData?.nodes!!, networkData?.tracks!!, addedSegments, clickedNodes,
            applicationContext, this, true, getString(R.string.calcRoute)) { segments ->
            if (segments == null || segments.isEmpty())
                Helper.showMessageOneButtonWithCallback(getString(R.string.noRouteFound), "OK", this, true, callback = ReverseRouteIgnore)
            else
                showRoute(segments)
        }
    }

    /**
     * Calculates the route again through the same route points.
     */
    fun redrawRoute(v: View) {
        if (clickedNodes.size < 2) {
            Helper.showMessageOneButton(getString(R.string.route_uitstippelen), "OK", this, true)
            return
        }
        AsyncTasks.redrawRoute(networkData?.nodes!!, networkData?.tracks!!, addedSegments, clickedNodes,
            applicationContext, this, true, getString(R.string.calcRoute)) { segments ->
            if (segments == null || segments.isEmpty())
                Helper.showMessageOneButtonWithCallback(getString(R.string.noRouteFound), "OK", this, true, callback = RedrawRouteIgnore)
            else
                showRoute(segments)
        }
    }

    /**
     * Starts again from the first route point; with only that point left the map is cleared.
     */
    fun resetRoute(v: View) {
        if (clickedNodes.isEmpty())
            return
        if (clickedNodes.size < 2) {
            clearMap()
            return
        }
        AsyncTasks.redrawFirstPoint(networkData?.nodes!!, networkData?.tracks!!, addedSegments, clickedNodes,
            applicationContext, this, true, getString(R.string.calcRoute)) { firstNode ->
            if (firstNode == null) {
                Helper.showMessageOneButtonWithCallback(getString(R.string.noRouteFound), "OK", this, true, callback = ResetFirstPointIgnore)
            } else {
                clearMap()
                clickedNodes.add(firstNode)
                addSelectedNode(firstNode, null)
            }
        }
    }

    /**
     * Shows the user's position on the map (LocationChangeListeningActivityLocationCallback).
     */
    fun showMyLocation(v: View) {
        if (PermissionsManager.areLocationPermissionsGranted(applicationContext)) {
            startLookingForLocation()
        } else {
            Helper.showMessageOneButtonWithCallback(getString(R.string.askGpsPermission), "OK", this, false) {
                // Request code 4 is handled in onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 4)
            }
        }
    }

    private fun startLookingForLocation() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Helper.showMessageOneButton(getString(R.string.noGPSOn), "OK", this, true)
            return
        }

        btnLocation?.isEnabled = false
        locationEngine = LocationEngineProvider.getBestLocationEngine(this)
        val request: LocationEngineRequest = LocationEngineRequest.Builder(1000)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .setDisplacement(0f)
            .build()

        loaderDialog = Dialog(this, R.style.LoaderDialog)
        Helper.showLoader(getString(R.string.getLocation), loaderDialog!!)
        try {
            locationEngine?.requestLocationUpdates(request, callback, mainLooper)
        } catch (e: SecurityException) {
            loaderDialog?.dismiss()
            loaderDialog = null
            btnLocation?.isEnabled = true
        }
    }

    fun removeLocationFromMap() {
        locationMarker?.let { mapboxMapGeneral?.removeMarker(it) }
        locationMarker = null
    }

    /**
     * Takes the first fix: shows it on the map for a while (LocationChangeOnSuccessRunnable then
     * removes it) and stops the updates.
     */
    inner class LocationChangeListeningActivityLocationCallback(val activity: RouteplannerActivity) :
        LocationEngineCallback<LocationEngineResult> {

        override fun onSuccess(result: LocationEngineResult?) {
            val location: Location = result?.lastLocation ?: return
            activity.locationEngine?.removeLocationUpdates(this)
            activity.loaderDialog?.dismiss()
            activity.loaderDialog = null

            activity.removeLocationFromMap()
            val position = LatLng(location.latitude, location.longitude)
            activity.locationMarker = activity.mapboxMapGeneral?.addMarker(MarkerOptions().position(position))
            activity.mapboxMapGeneral?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                    .target(position)
                    .zoom(14.0)
                    .build()), 1000)
            Handler(Looper.getMainLooper()).postDelayed(LocationChangeOnSuccessRunnable(this), 10000)
        }

        override fun onFailure(exception: Exception) {
            activity.loaderDialog?.dismiss()
            activity.loaderDialog = null
            activity.btnLocation?.isEnabled = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 4) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLookingForLocation()
            } else {
                Helper.showMessageOneButton(getString(R.string.accesLocationRoutes), "OK", this, true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000 && data?.getStringExtra("place") != null) {
            // A place picked in SearchPlaceActivity: the map moves there.
            val place = Gson().fromJson(data.getStringExtra("place"), SearchPlace::class.java)
            mapboxMapGeneral?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                    .target(LatLng(place.lat, place.lng))
                    .zoom(14.0)
                    .build()), 1000)
        } else if (requestCode == 23) {
            // Back from the settings: POIs and the editable route points follow them.
            showPoiOnMap = Helper.showPoiOnMap(applicationContext)
            showSelectedPoiOnMap()
            if (addedSegments.isNotEmpty())
                showRoute(addedSegments.toList())
        }
    }

    // Mapbox life cycle
    public override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    public override fun onResume() {
        super.onResume()
        mapView.onResume()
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

    public override fun onDestroy() {
        super.onDestroy()
        locationEngine?.removeLocationUpdates(callback)
        mapView.onDestroy()
    }
}
