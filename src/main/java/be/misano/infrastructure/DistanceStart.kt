/*
 * Holds an id, a position in a list and a distance, all zero by default.
 */
package be.misano.infrastructure

class DistanceStart {

    var id = 0
    var positionInList = 0
    var distance = 0.0
}
