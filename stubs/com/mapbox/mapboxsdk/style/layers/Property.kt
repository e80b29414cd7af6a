// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.style.layers.Property): style property values.
package com.mapbox.mapboxsdk.style.layers

object Property {
    const val ICON_ROTATION_ALIGNMENT_MAP = "map"
}
