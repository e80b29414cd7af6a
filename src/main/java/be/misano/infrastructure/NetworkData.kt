/*
 * Holds the network data for a route: nodes, tracks, segments, POIs, track handles and navigation
 * data. Nodes and tracks start as empty lists, the rest start as null, and routeType defaults to
 * "nodes".
 */
package be.misano.infrastructure

class NetworkData {
    var nodes: List<Node>? = ArrayList()
    var tracks: List<Track>? = ArrayList()
    var segments: List<SegmentBetweenNodes>? = null
    var poiTypes: List<PoiTypeVfWk>? = null
    var poi: List<Poi>? = null
    var trackHandles: List<TrackHandle>? = null
    var completedTrackHandles: List<TrackHandle>? = null
    var trackHandlesForMap: MutableList<TrackHandle>? = null
    var navigationInstructions: List<OnlineNavSegment>? = null
    var navigationObject: NavigationObject? = null
    var routeType: String = "nodes"
}
