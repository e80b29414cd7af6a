package be.misano.infrastructure

/**
 * One line of the node list: a node and the distance to it.
 */
class NodeForList {
    var id: Int = 0
    var label: String = ""
    var region: String = ""
    var signed: Int = 0
    var distance: Double = 0.0
}
