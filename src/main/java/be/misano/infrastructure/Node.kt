/*
 * Pairs a node's point geometry with its properties; both start non-null.
 */
package be.misano.infrastructure

class Node {
    var geometry: PointGeometry = PointGeometry()
    var properties: NodeProperties = NodeProperties()
}
