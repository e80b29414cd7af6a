// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.maps.Projection): web-mercator projection from the camera (512 px tiles at the screen density, target at the view's centre, north up: the bearing is not applied).
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.geometry.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class Projection internal constructor(private val map: MapboxMap, private val mapView: MapView) {

    /**
     * The SDK's VisibleRegion also carries four corner points. Here only its bounds are built,
     * from the view's top-left and bottom-right corners.
     */
    val visibleRegion: VisibleRegion
        get() = VisibleRegion(LatLngBounds.Builder()
            .include(fromScreenLocation(0.0, 0.0))
            .include(fromScreenLocation(mapView.width.toDouble(), mapView.height.toDouble()))
            .build())

    fun toScreenLocation(latLng: LatLng): PointF {
        val size = worldSize()
        val target = target()
        val x = worldX(latLng.longitude, size) - worldX(target.longitude, size) + mapView.width / 2.0
        val y = worldY(latLng.latitude, size) - worldY(target.latitude, size) + mapView.height / 2.0
        return PointF(x.toFloat(), y.toFloat())
    }

    /**
     * This is private here, whereas the SDK's fromScreenLocation is public and takes a PointF.
     */
    private fun fromScreenLocation(x: Double, y: Double): LatLng {
        val size = worldSize()
        val target = target()
        val wx = x - mapView.width / 2.0 + worldX(target.longitude, size)
        val wy = y - mapView.height / 2.0 + worldY(target.latitude, size)
        return LatLng(Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * wy / size)))), wx / size * 360.0 - 180.0)
    }

    private fun target() = map.cameraPosition.target ?: LatLng(0.0, 0.0)

    private fun worldSize() = 512.0 * 2.0.pow(map.cameraPosition.zoom) * mapView.resources.displayMetrics.density

    private fun worldX(longitude: Double, worldSize: Double) = (longitude + 180.0) / 360.0 * worldSize

    private fun worldY(latitude: Double, worldSize: Double): Double {
        val phi = Math.toRadians(latitude.coerceIn(-85.0511287798, 85.0511287798))
        return (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0 * worldSize
    }
}
