/*
 * Holds one track's LatLng points and its directed inline tracks, both nullable.
 */
package be.misano.infrastructure

import com.mapbox.mapboxsdk.geometry.LatLng

class OneTrackWithSegments {
    var track: ArrayList<LatLng>? = null
    var inlineTracks: List<TrackWithDirection>? = null
}
