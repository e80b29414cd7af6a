/*
 * Process-wide holder for node and track lists, both null until assigned.
 */
package be.misano.singletons

import be.misano.infrastructure.Node
import be.misano.infrastructure.Track

object NodesAndTracks  {
    var nodes: List<Node>? = null
    var tracks: List<Track>? = null
}
