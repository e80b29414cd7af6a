/*
 * Saves the current map centre and zoom as the last location, then filters the activity's POIs to
 * those inside the given bounds whose type is selected for display. It then hands over to
 * PoiSymbolsUiTask on the UI thread to draw them. visiblePoi is state shared with that UI task, so
 * it is assigned before the hand-off.
 */
package be.misano

import be.misano.infrastructure.Helper
import be.misano.infrastructure.LastLocation
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PoiVisibilityTask(val activity: RouteplannerActivity, private val mapBounds: LatLngBounds?) :
    Function1<AnkoAsyncContext<RouteplannerActivity>, Unit> {

    public override operator fun invoke(asyncContext: AnkoAsyncContext<RouteplannerActivity>) {
        // mapBounds and the camera zoom are asserted non-null, so running this before the map has
        // bounds or a camera position throws.
        val northWestLat = mapBounds!!.northWest.latitude
        val northWestLon = mapBounds.northWest.longitude
        val southEastLat = mapBounds.southEast.latitude
        val southEastLon = mapBounds.southEast.longitude
        val lat = mapBounds.center.latitude
        val lon = mapBounds.center.longitude
        val zoomLevel = activity.mapboxMapGeneral?.getCameraPosition()?.zoom!!
        var lastLoc = LastLocation()

        lastLoc.latitude = lat
        lastLoc.longitude = lon
        lastLoc.zoom = zoomLevel
        Helper.setLastLocation(activity.applicationContext, lastLoc)

        // Loop over every POI coordinate and see which ones should display.
        activity.visiblePoi =
                activity.networkData?.poi?.filter({
                    // All four edge tests are strict, so a POI lying exactly on the boundary is
                    // excluded. For example, with a northWest latitude of 51.0, a POI at latitude
                    // 51.0 is left out.
                    it.lat < northWestLat
                            && it.lon > northWestLon
                            && it.lat > southEastLat
                            && it.lon < southEastLon
                            && activity.poiTypesToShow.contains(it.type_id)
                });

        // It is not possible to alter the markers on an AsyncTask thread. Therefore do the rest on the UI
        // thread.
        asyncContext.uiThread(PoiSymbolsUiTask(this))
    }
}
