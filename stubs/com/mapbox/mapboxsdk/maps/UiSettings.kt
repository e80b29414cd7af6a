// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.maps.UiSettings): the map's gesture and compass switches.
package com.mapbox.mapboxsdk.maps

class UiSettings internal constructor() {
    var isTiltGesturesEnabled: Boolean = true
    var isRotateGesturesEnabled: Boolean = true
    var isCompassEnabled: Boolean = true
}
