/*
 * Holds one route leg between two nodes, with its coordinate path, distance and order value.
 */
package be.misano.infrastructure

import java.util.ArrayList

data class NavigationSegment (
    var path: ArrayList<NavigationCoordinate>,
    var startNode: NavigationNode,
    var endNode: NavigationNode,
    var distance: Double,
    var order: Int
)
