/*
 * Models a route as ordered nodes and tracks, with a running total of the track distances. The
 * full constructor sums the distances of the tracks it is given, and addSegment appends a node and
 * track pair and adds that track's distance. Distance therefore matches the tracks only while the
 * exposed mutable lists are changed through addSegment. lastNode falls back to start on an empty
 * route.
 */
package be.misano.infrastructure

class Route
{
    val nodes: MutableList<Node>
    val tracks: MutableList<Track>
    var distance: Double=0.0
    var start: Node


    constructor(nodes: MutableList<Node>, tracks: MutableList<Track>, start: Node)
    {
        this.nodes=nodes
        this.tracks=tracks
        this.start=start
        val it = tracks.iterator()
        while (it.hasNext()) {
            val item = it.next()
            distance+=item.properties.distance
        }
    }

    // Creates an empty route with a default Node as start and distance 0.0.
    constructor()
    {
        start=Node()
        nodes= mutableListOf<Node>()
        tracks= mutableListOf<Track>()
    }

    // With nodes [a, b] this returns b, and with no nodes it returns start.
    val lastNode: Node get()
    {
        val node: Node
        if (nodes.size>0) node=nodes[nodes.size-1]
        else node=start
        return node
    }

    // The ids are returned in node order, so the list can hold an id twice if a node was added
    // twice.
    val nodeIds: MutableList<Int> get()
    {
        val ids: MutableList<Int> = mutableListOf<Int>()
        val it = nodes.iterator()
        while (it.hasNext())
        {
            val item = it.next()
            ids.add(item.properties.id)
        }
        return ids
    }

    val trackIds: MutableList<Int> get()
    {
        val ids: MutableList<Int> = mutableListOf<Int>()
        val it = tracks.iterator()
        while (it.hasNext())
        {
            val item = it.next()
            ids.add(item.properties.id)
        }
        return ids
    }

    fun addSegment (node: Node, track: Track)
    {
        nodes.add(node)
        tracks.add(track)
        distance+=track.properties.distance
    }

    // Appends to nodes without a track and leaves start and distance unchanged, so nodes can end
    // up one longer than tracks.
    fun addStartNode(s: Node)
    {
        nodes.add(s)
    }
}
