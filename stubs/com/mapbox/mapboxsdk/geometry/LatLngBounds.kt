// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.geometry.LatLngBounds): a latitude/longitude box built from points.
package com.mapbox.mapboxsdk.geometry

class LatLngBounds internal constructor(
    private val latitudeNorth: Double,
    private val longitudeEast: Double,
    private val latitudeSouth: Double,
    private val longitudeWest: Double
) {
    val northWest: LatLng get() = LatLng(latitudeNorth, longitudeWest)
    val southEast: LatLng get() = LatLng(latitudeSouth, longitudeEast)
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng): Builder {
            points.add(point)
            return this
        }

        /** As the SDK does, a box needs at least two points. */
        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from ${points.size} items" }
            return LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }
}
