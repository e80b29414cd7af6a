package be.misano.infrastructure

/**
 * A point of a track with the distance walked up to it.
 */
class GeoPoint {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var subdistance: Double = 0.0
}
