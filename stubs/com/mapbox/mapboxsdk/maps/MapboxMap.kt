// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.maps.MapboxMap): keeps camera, style, markers, listeners and the features a driver places; renders nothing.
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import kotlin.math.hypot

class MapboxMap internal constructor(private val mapView: MapView) {
    private val handler = Handler(Looper.getMainLooper())
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0)
    private val cameraIdleListeners = ArrayList<OnCameraIdleListener>()
    private val mapClickListeners = ArrayList<OnMapClickListener>()
    private var markerClickListener: OnMarkerClickListener? = null
    private val markers = ArrayList<Marker>()
    private val placedFeatures = ArrayList<Triple<String, LatLng, Feature>>()
    internal val symbolManagers = ArrayList<SymbolManager>()

    val uiSettings = UiSettings()
    val projection = Projection(this, mapView)

    // Called both as a property and as getCameraPosition(), as on the SDK's Java class.
    @get:JvmName("cameraPositionProperty")
    val cameraPosition: CameraPosition get() = camera

    fun getCameraPosition(): CameraPosition = camera

    // Set both as a property and through setMaxZoomPreference(), as on the SDK's Java class.
    var maxZoomPreference: Double = 25.5
        @JvmName("maxZoomPreferenceProperty") set(value) {
            field = value
        }

    fun setMaxZoomPreference(maxZoom: Double) {
        maxZoomPreference = maxZoom
    }

    /** The style "loads" at once: onStyleLoaded runs on the main looper. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val style = Style(builder.uri)
        handler.post { callback.onStyleLoaded(style) }
    }

    /** The camera takes the new position at once (unset values keep the old ones, zoom is capped at the max preference); the idle listeners run on the main looper. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        val position = update.position
        val zoom = if (position.zoom < 0) camera.zoom else position.zoom.coerceAtMost(maxZoomPreference)
        val bearing = if (position.bearing == -1.0) camera.bearing else (position.bearing % 360 + 360) % 360
        camera = CameraPosition(position.target ?: camera.target, zoom, bearing)
        handler.post { for (listener in ArrayList(cameraIdleListeners)) listener.onCameraIdle() }
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        cameraIdleListeners.add(listener)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        mapClickListeners.add(listener)
    }

    fun addMarker(markerOptions: MarkerOptions): Marker = markerOptions.toMarker().also { markers.add(it) }

    fun removeMarker(marker: Marker) {
        markers.remove(marker)
    }

    /** The features placed (placeFeature) in the given layers whose point lies within a few pixels of the screen point, nearest first. */
    fun queryRenderedFeatures(coordinates: PointF, vararg layerIds: String): List<Feature> =
        placedFeatures.filter { (layer, _, _) -> layerIds.isEmpty() || layer in layerIds }
            .map { (_, point, feature) -> Pair(distance(projection.toScreenLocation(point), coordinates), feature) }
            .filter { it.first <= hitRadius() }
            .sortedBy { it.first }
            .map { it.second }

    /** Driver entry (no SDK member): puts a feature of a style layer at a point, as the map's tiles would render it. */
    fun placeFeature(layerId: String, point: LatLng, feature: Feature) {
        placedFeatures.add(Triple(layerId, point, feature))
    }

    /** Driver entry (no SDK member): a user's tap at a point: a marker there gets the marker click, else the map click listeners (the symbol managers' among them, which see only the symbols drawn before the tap) run in order until one returns true. */
    fun performMapClick(point: LatLng): Boolean {
        for (manager in symbolManagers) manager.tapStarts()
        val tap = projection.toScreenLocation(point)
        val marker = markers.map { Pair(distance(projection.toScreenLocation(it.position), tap), it) }
            .filter { it.first <= hitRadius() }.minByOrNull { it.first }?.second
        if (marker != null) {
            markerClickListener?.onMarkerClick(marker)
            return true
        }
        for (listener in ArrayList(mapClickListeners)) {
            if (listener.onMapClick(point)) return true
        }
        return false
    }

    /** Driver entry (no SDK member): a user's drag from one point to another: the first draggable symbol at the start point is dragged, calling its manager's drag listeners. */
    fun performMapDrag(from: LatLng, to: LatLng): Boolean {
        for (manager in ArrayList(symbolManagers)) {
            if (manager.drag(from, to)) return true
        }
        return false
    }

    internal fun hitRadius(): Float = 8f * mapView.resources.displayMetrics.density

    internal fun distance(a: PointF, b: PointF): Float = hypot(a.x - b.x, a.y - b.y)

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }
}
