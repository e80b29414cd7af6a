/*
 * Holds a neighbour id and a track id, both defaulting to zero.
 */
package be.misano.infrastructure

class NodeNeighbour {
    var neighbourId: Int = 0
    var trackId: Int = 0
}
