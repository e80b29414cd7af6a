/*
 * Holds one position's latitude, longitude and elevation, all starting at zero.
 */
package be.misano.infrastructure

class GeoCoordinateApp {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var elevation: Double = 0.0
}
