// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation.Line): a line kept by its LineManager.
package com.mapbox.mapboxsdk.plugins.annotation

import com.mapbox.mapboxsdk.geometry.LatLng

class Line internal constructor(val id: Long, options: LineOptions) {
    val latLngs: List<LatLng> = options.latLngs
}
