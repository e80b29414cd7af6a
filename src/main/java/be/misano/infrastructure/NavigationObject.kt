package be.misano.infrastructure

import java.util.ArrayList

/**
 * copy() is shallow: the copy shares these ArrayLists, so adding to a copy's nodesDone or
 * tracksDone also changes the original's.
 */
data class NavigationObject (
    var startTime: Long, // in millis: System.currentTimeMillis()
    var currentTime: Long,
    var fetchCode: String, // a code that identifies the round
    var referencePath: ArrayList<NavigationCoordinate>, // the reference path: used for snapping to the planned route
    var segments: ArrayList<NavigationSegment>, // the segments that make up the route
    var nodesDone: ArrayList<Int>, // filled with the node id's of the nodes that are passed
    var tracksDone: ArrayList<Int>,
    var currentSegment: NavigationSegment?
)
