/*
 * Runs as an Anko background block for the current map bounds. It saves the bounds centre and the
 * camera zoom as the last location, then keeps only the network's track handles inside the bounds.
 * On the UI thread it then adds a marker for each visible handle, choosing the icon by visited
 * state and putting the handle id in the snippet. Each marker is appended to the activity's
 * thOnMap list.
 */
package be.misano

import be.misano.infrastructure.Helper
import be.misano.infrastructure.LastLocation

import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class VisibleTrackHandlesTask(private val activity: RouteplannerActivity, private val mapBounds: LatLngBounds) : (AnkoAsyncContext<RouteplannerActivity>) -> Unit {
    override fun invoke(async: AnkoAsyncContext<RouteplannerActivity>) {

        val northWestLat = mapBounds.northWest.latitude
        val northWestLon = mapBounds.northWest.longitude

        val southEastLat = mapBounds.southEast.latitude
        val southEastLon = mapBounds.southEast.longitude

        val centerLat = mapBounds.center.latitude
        val centerLon = mapBounds.center.longitude
        // The !! throws if the map or its camera position is null.
        val currentZoom = activity.mapboxMapGeneral?.cameraPosition?.zoom!!

        val lastLocation = LastLocation()
        lastLocation.latitude = centerLat
        lastLocation.longitude = centerLon
        lastLocation.zoom = currentZoom

        Helper.setLastLocation(activity.applicationContext, lastLocation) //update last location

        // The bounds are strict. With north-west (51.0, 3.0) and south-east (50.0, 4.0), a handle
        // at (50.5, 3.5) is kept, but one at exactly (51.0, 3.5) is dropped. Null network data
        // leaves this null, and the loop below then throws.
        activity.visibleTrackHandles = activity.networkData?.trackHandles?.filter { it.latitude < northWestLat && it.longitude > northWestLon
                && it.latitude > southEastLat && it.longitude < southEastLon }

        fun uiWork() {
            //draw
            for (trackhandle in activity.visibleTrackHandles!!) {
                val trackHandleIcon = if(trackhandle.visited==1) {
                    activity.trackhandle_done
                } else {
                    activity.trackhandle_not_done
                }
                val thMarker = activity.mapboxMapGeneral?.addMarker(MarkerOptions()
                        .position(LatLng(trackhandle.latitude, trackhandle.longitude))
                        .title("th")
                        .snippet(trackhandle.id.toString())
                        .icon(trackHandleIcon)
                )
                // Markers are only appended here; this block removes none of the earlier ones.
                activity.thOnMap.add(thMarker!!)
            }
        }

        // Map markers must be added on the UI thread, so only the drawing is posted there, after
        // the filtering.
        async.uiThread { uiWork() }
    }
}
