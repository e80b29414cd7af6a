/*
 * Pairs a LatLng polyline with an optional DirectionArrow; both start null.
 */
package be.misano.infrastructure

import com.mapbox.mapboxsdk.geometry.LatLng

class TrackWithDirection {
    var track:ArrayList<LatLng>? = null
    var directionArrow: DirectionArrow? = null
}
