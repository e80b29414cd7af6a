/*
 * Pairs a Mapbox LatLng, which is null until set, with a bearing.
 */
package be.misano.infrastructure

import com.mapbox.mapboxsdk.geometry.LatLng

class DirectionArrow {

    var location: LatLng? = null
    var bearing : Double = 0.0

}
