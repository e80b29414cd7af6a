// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition): the style, bounds and zoom range of an offline region.
package com.mapbox.mapboxsdk.offline

import com.mapbox.mapboxsdk.geometry.LatLngBounds
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

class OfflineTilePyramidRegionDefinition(
    private val styleURL: String,
    private val bounds: LatLngBounds,
    private val minZoom: Double,
    private val maxZoom: Double,
    private val pixelRatio: Float
) {
    /** The number of tiles of the pyramid: for each whole zoom level, the tiles the bounds cover. */
    internal fun tileCount(): Long {
        var count = 0L
        for (z in ceil(minZoom).toInt()..floor(maxZoom).toInt()) {
            val n = 1 shl z
            val x1 = tileX(bounds.northWest.longitude, n)
            val x2 = tileX(bounds.southEast.longitude, n)
            val y1 = tileY(bounds.northWest.latitude, n)
            val y2 = tileY(bounds.southEast.latitude, n)
            count += (x2 - x1 + 1).toLong() * (y2 - y1 + 1)
        }
        return count
    }

    private fun tileX(longitude: Double, n: Int) = floor((longitude + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)

    private fun tileY(latitude: Double, n: Int): Int {
        val phi = Math.toRadians(latitude.coerceIn(-85.0511287798, 85.0511287798))
        return floor((1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
    }
}
