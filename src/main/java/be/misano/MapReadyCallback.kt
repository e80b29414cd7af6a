/*
 * Sets up the map once Mapbox reports it ready: stores it on the owner's activity, caps zoom,
 * starts loading the style with a StyleLoadedListener, and registers three listeners. Marker
 * clicks open a track handle. Camera-idle events redraw the track handles and the selected POI.
 * Map clicks look up node features drawn at the tapped spot and pass the node id either to the
 * surprise-me dialog or to the normal node click, depending on the activity's route mode.
 */
package be.misano

import android.util.Log
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMap.OnCameraIdleListener
import com.mapbox.mapboxsdk.maps.MapboxMap.OnMapClickListener
import com.mapbox.mapboxsdk.maps.MapboxMap.OnMarkerClickListener
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style

class MapReadyCallback(val owner: NetworkDataHandler) : OnMapReadyCallback {
    // als de map geladen is
    override fun onMapReady(mapboxMap: MapboxMap) {
        // Stored first, so the activity holds the map before the style load or any listener below
        // can fire.
        owner.activity.mapboxMapGeneral = mapboxMap
        mapboxMap.setMaxZoomPreference(17.0)
        mapboxMap.setStyle(Style.Builder().fromUri("mapbox://styles/example-user/ckk49jpvk56xl17nyf6y2fvyn"), StyleLoadedListener(this, mapboxMap))
        // als er op een track handle marker geklikt wordt dan wordt de bijhorende track handle getoond
        mapboxMap.setOnMarkerClickListener(object : OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                // Only markers titled "th" are handled, and their snippet must hold an integer
                // string or toInt throws.
                if (marker.title == "th") {
                    owner.activity.clickedTrackHandle = marker
                    owner.activity.showTrackHandle(marker.snippet.toInt())
                }
                // Returning true for every marker, including those not titled "th", consumes the
                // click, so the default marker handling does not run.
                return true
            }
        })
        mapboxMap.addOnCameraIdleListener(object : OnCameraIdleListener {
            override fun onCameraIdle() {
                owner.activity.showTrackHandlesOnMap()
                owner.activity.showSelectedPoiOnMap()
            }
        })
        mapboxMap.addOnMapClickListener(object : OnMapClickListener {
            override fun onMapClick(point: LatLng): Boolean {
                // Any exception in this block, such as null properties or a non-numeric id, is
                // caught and ignored, so a bad tap does nothing.
                try {
                    val screenPoint = mapboxMap.projection.toScreenLocation(point)
                    // Only features from these two node layers count, and when several overlap,
                    // the first one returned wins.
                    val features = mapboxMap.queryRenderedFeatures(screenPoint, "nodemapp-hike-nodes-2", "nodemapp-hike-nodes-2-unsigned")
                    if (features.size > 0) {
                        val properties = features[0].properties()
                        // Properties are scanned until the key "id" is found. For example, an id
                        // of 1234 with routeMode 1 opens the surprise-me dialog for 1234, while
                        // any other mode calls onNodeClick(1234).
                        for ((key, value) in properties!!.entrySet()) {
                            Log.d("mapboxfeature", String.format("%s = %s", key, value))
                            if (key == "id") {
                                if (owner.activity.routeMode == 1) {
                                    owner.activity.showSurpriseMeDialog(value.toString().toInt())
                                    break
                                } else {
                                    owner.activity.onNodeClick(value.toString().toInt())
                                    break
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                }
                // Returning false leaves the click unconsumed, so other map click listeners still
                // receive it.
                return false
            }
        })
    }
}
