// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.geometry.LatLng): a mutable latitude/longitude pair.
package com.mapbox.mapboxsdk.geometry

class LatLng() {
    /**
     * Unlike the SDK's LatLng, this has no range or NaN check and no altitude.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    constructor(latitude: Double, longitude: Double) : this() {
        this.latitude = latitude
        this.longitude = longitude
    }

    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "LatLng [latitude=$latitude, longitude=$longitude]"
}
