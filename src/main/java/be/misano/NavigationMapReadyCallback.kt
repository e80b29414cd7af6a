/*
 * When the map is ready, this stores it on the activity, caps zoom at 17 and applies the
 * activity's style. NavigationStyleLoadedListener continues once that style has loaded.
 */
package be.misano

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

class NavigationMapReadyCallback(dataHandler: NavigationNetworkDataHandler): OnMapReadyCallback {
    internal val activity = dataHandler.activity
    override fun onMapReady(mapboxMap: MapboxMap) {
        activity.mapboxMapGeneral = mapboxMap;
        mapboxMap.setMaxZoomPreference(17.0)
        mapboxMap.setStyle(activity.styleBuilder, NavigationStyleLoadedListener(this, mapboxMap))
    }
}
