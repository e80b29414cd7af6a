package be.misano.infrastructure

/**
 * A node's attributes; f, g and h are the routing costs and parentNodeId/trackIdToParent the
 * way back along the path found.
 */
class NodeProperties {
    var id: Int = 0
    var label: String? = null
    var region: String? = null
    var signed: Int = 0
    var color: String = ""
    var userId: Int = 0
    var neighbours: ArrayList<NodeNeighbour> = ArrayList()
    var trackIdToParent: Int = 0
    var parentNodeId: Int = 0
    var f: Double = 0.0
    var g: Double = 0.0
    var h: Double = 0.0
    var revert: Int = 0
}
