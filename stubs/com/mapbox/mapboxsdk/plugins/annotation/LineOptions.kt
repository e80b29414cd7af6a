// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation.LineOptions): the values a Line is created with.
package com.mapbox.mapboxsdk.plugins.annotation

import com.mapbox.mapboxsdk.geometry.LatLng

class LineOptions {
    internal var latLngs: List<LatLng> = emptyList()
    internal var lineColor: String? = null
    internal var lineGapWidth: Float? = null
    internal var lineWidth: Float? = null

    fun withLatLngs(latLngs: List<LatLng>): LineOptions = apply { this.latLngs = ArrayList(latLngs) }
    fun withLineColor(lineColor: String?): LineOptions = apply { this.lineColor = lineColor }
    fun withLineGapWidth(lineGapWidth: Float?): LineOptions = apply { this.lineGapWidth = lineGapWidth }
    fun withLineWidth(lineWidth: Float?): LineOptions = apply { this.lineWidth = lineWidth }
}
