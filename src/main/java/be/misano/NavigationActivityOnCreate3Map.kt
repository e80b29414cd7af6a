package be.misano

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

class NavigationActivityOnCreate3Map(create: NavigationActivityOnCreate3): OnMapReadyCallback {
    internal val outer = create.activity
    override fun onMapReady(mapboxMap: MapboxMap) {
        // Stored on the activity before the style is applied.
        outer.mapboxMapGeneral = mapboxMap;
        // Zoom is capped at level 17, so the map cannot be zoomed in further.
        mapboxMap.setMaxZoomPreference(17.0)
        mapboxMap.setStyle(outer.styleBuilder, NavigationActivityOnCreate3MapStyleLoaded(this, mapboxMap))
    }
}
