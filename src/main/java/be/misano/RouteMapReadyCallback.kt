/*
 * Sets up the route map once Mapbox reports it ready. It stores the map on the activity, chooses a
 * style by route type, and after the style loads registers marker images and creates one line
 * manager and three symbol managers on the activity. It then turns off tilt, rotation and the
 * compass, and animates to the route's coordinates. Node routes record and mark their nodes
 * segment by segment, while other routes draw each segment with start and stop markers. Last, it
 * shows the route distance.
 */
package be.misano

import android.graphics.BitmapFactory
import be.misano.infrastructure.NetworkData
import com.google.gson.JsonPrimitive
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions

/**
 * The node branch reads segments from the constructor's networkData, while the route-type check
 * and the other branch read the activity's networkData.
 */
class RouteMapReadyCallback(
    private val parent: FetchResultHandler,
    private val networkData: NetworkData
) : OnMapReadyCallback {
    override fun onMapReady(mapboxMap: MapboxMap) {
        // The map is handed to the activity before the style starts loading.
        parent.activity.mapboxMapGeneral = mapboxMap
        // Only the route type "nodes" selects the first style; any other type, or a null
        // networkData, selects the second.
        val mapStyle =
            if (parent.activity.networkData?.routeType == "nodes") "mapbox://styles/exampleuser/ckk49jpvk56xl17nyf6y2fvyn"
            else "mapbox://styles/exampleuser/ckkh9n6tg14v317mz46476268"
        mapboxMap.maxZoomPreference = 17.0
        // All drawing happens inside this callback, because images, managers and annotations need
        // a loaded Style.
        mapboxMap.setStyle(Style.Builder().fromUri(mapStyle), object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                // These image names are the ones later used by withIconImage, such as startRoute
                // and stopRoute, so the two must match.
                style.addImage(
                        "nodeSelected",
                        BitmapFactory.decodeResource(parent.activity.resources, R.drawable.node_selected)
                )
                style.addImage(
                        "startRoute",
                        BitmapFactory.decodeResource(parent.activity.resources, R.drawable.marker_start)
                )
                style.addImage(
                        "stopRoute",
                        BitmapFactory.decodeResource(parent.activity.resources, R.drawable.marker_stop)
                )
                style.addImage(
                        "betweenRoute",
                        BitmapFactory.decodeResource(parent.activity.resources, R.drawable.marker_between)
                )
                style.addImage(
                        "directionArrow",
                        BitmapFactory.decodeResource(parent.activity.resources, R.drawable.direction)
                )
                // Icon and text overlap is allowed on each symbol manager, so markers are not
                // hidden when they collide with each other.
                parent.activity.lineManagerTracks = LineManager(parent.activity.mapView, mapboxMap, style)
                parent.activity.symbolManagerDirections = SymbolManager(parent.activity.mapView, mapboxMap, style)
                parent.activity.symbolManagerDirections.iconAllowOverlap = true
                parent.activity.symbolManagerDirections.textAllowOverlap = true
                parent.activity.symbolManagerNodes = SymbolManager(parent.activity.mapView, mapboxMap, style)
                parent.activity.symbolManagerNodes.iconAllowOverlap = true
                parent.activity.symbolManagerNodes.textAllowOverlap = true
                parent.activity.symbolManagerBetween = SymbolManager(parent.activity.mapView, mapboxMap, style)
                parent.activity.symbolManagerBetween.iconAllowOverlap = true
                parent.activity.symbolManagerBetween.textAllowOverlap = true
                // Only symbols in the node manager get the click listener.
                parent.activity.symbolManagerNodes.addClickListener(NodeSymbolClickListener)
                val uiSettings = mapboxMap.uiSettings
                // With tilt, rotation and the compass disabled, the map stays flat and north-up.
                uiSettings.isTiltGesturesEnabled = false
                uiSettings.isRotateGesturesEnabled = false
                uiSettings.isCompassEnabled = false
                // The route's latitude and longitude must be non-null; the !! throws otherwise.
                val position = CameraPosition.Builder()
                        .target(LatLng(parent.activity.route?.latitude!!, parent.activity.route?.longitude!!))
                        .zoom(13.5)
                        .build()
                // The camera moves to zoom 13.5 over 1000 ms.
                mapboxMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(position),
                    1000
                )
                // For segments [A,B,C] and [C,D], clickedNodes becomes A, C, D, and
                // addSelectedNode is called with A (null segment), then B and C with the first
                // segment, then D with the second. first() throws if there are no segments or the
                // first segment has no nodes.
                if (parent.activity.networkData?.routeType == "nodes") {
                    parent.activity.clickedNodes.add(networkData.segments!!.first().nodes!!.first())
                    parent.activity.addSelectedNode(networkData.segments!!.first().nodes!!.first(), null)
                    for (segment in networkData.segments!!) {
                        parent.activity.clickedNodes.add(segment.nodes!!.last())
                        parent.activity.drawTrack(segment)
                        for (i in 1 until segment.nodes!!.size) {
                            parent.activity.addSelectedNode(segment.nodes!![i], segment)
                        }
                        parent.activity.addedSegments.add(segment)
                    }
                } else {
                    for (segment in parent.activity.networkData!!.segments!!) {
                        parent.activity.drawTrack(segment)
                        parent.activity.addedSegments.add(segment)
                        // start and stop markers of the route
                        val startLat = parent.activity.networkData!!.navigationObject!!.segments!!.first().startNode.latitude
                        val startLng = parent.activity.networkData!!.navigationObject!!.segments!!.first().startNode.longitude
                        val start = parent.activity.symbolManagerBetween.create(
                            SymbolOptions()
                                .withLatLng(LatLng(startLat!!, startLng!!))
                                .withIconImage("startRoute")
                                .withIconOffset(arrayOf(0.0f, -20.0f))
                                .withDraggable(false)
                                .withIconSize(0.9f)
                                .withData(JsonPrimitive(0))
                        )
                        start.setSymbolSortKey(3.6f)
                        // Start and stop symbols are kept in the activity's betweenSymbols list.
                        parent.activity.betweenSymbols.add(start)
                        val endLat = parent.activity.networkData!!.navigationObject!!.segments!!.last().endNode.latitude
                        val endLng = parent.activity.networkData!!.navigationObject!!.segments!!.last().endNode.longitude
                        val stop = parent.activity.symbolManagerBetween.create(
                            SymbolOptions()
                                .withLatLng(LatLng(endLat!!, endLng!!))
                                .withIconImage("stopRoute")
                                .withIconOffset(arrayOf(0.0f, 20.0f))
                                .withDraggable(false)
                                .withIconSize(0.9f)
                                .withData(JsonPrimitive(1))
                        )
                        stop.setSymbolSortKey(3.6f)
                        parent.activity.betweenSymbols.add(stop)
                    }
                }
                // String.format uses the default locale, so in a comma locale 12.34 becomes
                // "12,3", and the replace turns that into "12.3 km". A null distance prints "null
                // km".
                parent.activity.txtDistanceRoute?.text = String.format("%.1f", parent.activity.route?.distance).replace(",", ".") + " km"
            }
        })
    }
}
