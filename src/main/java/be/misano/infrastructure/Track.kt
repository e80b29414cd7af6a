/*
 * Wraps a TrackProperties instance, created empty with each new Track.
 */
package be.misano.infrastructure

class Track() {
    var properties = TrackProperties()
}
