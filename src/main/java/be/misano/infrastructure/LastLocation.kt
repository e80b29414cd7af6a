package be.misano.infrastructure

/**
 * The map's last centre and zoom, kept in prefs as JSON.
 */
class LastLocation {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var zoom: Double = 0.0
}
