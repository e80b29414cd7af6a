// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.maps.OnMapReadyCallback): told when the map is ready.
package com.mapbox.mapboxsdk.maps

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}
