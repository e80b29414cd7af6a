/*
 * A track id paired with its distance, both zero until set.
 */
package be.misano.infrastructure

class TrackProperties {
    var id: Int = 0
    var distance: Double = 0.0
}
