/*
 * Finds routes over a graph of Node objects joined by Track objects. shortestPath runs an A*
 * search between two node ids, and loopPath runs a time-limited depth-first search for a round
 * trip whose length falls between min and max. Both look up nodes and tracks by linear scans over
 * the passed lists. shortestPath writes its g, h, f and parent fields straight onto the Node
 * objects taken from allNodes, so those objects carry search state between calls. Each search
 * returns nodes in travel order, whose parentNodeId and trackIdToParent tell how each node was
 * reached, or an empty list when it finds nothing.
 */
package be.misano.infrastructure

import java.util.Date
import kotlin.math.pow
import kotlin.math.sqrt

class Routing {
    companion object{

        /**
         * Returns the nodes from start to end, both included, or an empty list when the open list
         * runs dry. An id missing from allNodes leaves the default Node() in place of that
         * endpoint.
         */
        fun shortestPath(start : Int, end : Int, allNodes : List<Node>, allTracks: List<Track>): List<Node> {
            var startNode = Node()
            var endNode = Node()
            var calcNode = Node()
            var currentNode = Node()
            val openList = ArrayList<Node>()
            val closedList = ArrayList<Node>()
            val result = ArrayList<Node>()

            var found = false
            var startNodeFound = false
            var endNodeFound = false

            var i = 0
            val size = allNodes.size
            // The scan stops as soon as both endpoints have been seen.
            while (i < size) {
                if (start == allNodes[i].properties.id) {
                    startNode = allNodes[i]
                    startNodeFound = true
                }
                if (end == allNodes[i].properties.id) {
                    endNode = allNodes[i]
                    endNodeFound = true
                }
                if (startNodeFound && endNodeFound) {
                    break
                }
                i++
            }

            //check for direct link:
            var foundDirectLink = false
            var trackID = 0
            // When several tracks lead straight to end, the shortest one's trackId is kept.
            for (i in 0 until startNode.properties.neighbours.size){
                // The !foundDirectLink test short-circuits, so the placeholder trackID 0 is never
                // looked up on the first match.
                if (startNode.properties.neighbours.get(i).neighbourId == endNode.properties.id && (!foundDirectLink ||
                        getTrackDistance(startNode.properties.neighbours.get(i).trackId, allTracks) < getTrackDistance(trackID, allTracks))){
                    foundDirectLink = true
                    trackID = startNode.properties.neighbours.get(i).trackId
                }
            }

            // A direct track skips the search entirely; the end node's parent fields are set here
            // just as the search would set them.
            if (foundDirectLink){
                endNode.properties.parentNodeId = startNode.properties.id
                endNode.properties.trackIdToParent = trackID
                result.add(startNode)
                result.add(endNode)
                return result
            }

            //calculate H
            startNode.properties.h = calculateH(startNode.geometry.coordinates[0],
                startNode.geometry.coordinates[1],
                endNode.geometry.coordinates[0],
                endNode.geometry.coordinates[1])
            startNode.properties.f = startNode.properties.f

            // The start's h comes from calculateH on raw coordinates, while every other node's h
            // comes from GeoCalculations.calculateDistance; the start is expanded first either
            // way, being the only open entry.
            openList.add(startNode)
            while (!found){
                try {
                    // An empty open list means every reachable node was expanded without meeting
                    // the end; indexing it throws, and the catch turns that into the empty result.
                    currentNode = openList[0]
                }
                catch (e : Exception){
                    return ArrayList<Node> ()
                }
                var positionCurrentNodeInList = 0
                if (openList.size > 1){
                    var j = 1
                    val size = openList.size
                    while (j < size) {
                        // Linear scan for the lowest f; the strict < keeps the earliest entry on
                        // ties, so f values [7, 5, 5] pick index 1.
                        if (openList[j].properties.f < currentNode.properties.f) {
                            currentNode = openList[j]
                            positionCurrentNodeInList = j
                        }
                        j++
                    }
                }
                // The goal test runs when the end is taken from the open list, not when it is
                // first added, so a cheaper way found in the meantime can still replace its
                // parent.
                if (currentNode.properties.id == endNode.properties.id){
                    found = true
                }
                else{
                    /* move current node to closed list and remove it from the open list */
                    closedList.add(currentNode)
                    openList.removeAt(
                        positionCurrentNodeInList
                    )
                    //check for each neighbour if it is not in the closed list
                    var k = 0
                    val neighboursSize = currentNode.properties.neighbours.size
                    while (k < neighboursSize) {
                        var inClosedList = false
                        var j = 0
                        val tempSize = closedList.size
                        /* checking if the neighbour isn't in the closed list */
                        while (j < tempSize) {
                            // Scans every closed node for the neighbour id; a closed node is never
                            // revisited.
                            if (currentNode.properties.neighbours[k].neighbourId == closedList[j].properties.id) {
                                inClosedList = true
                            }
                            j++
                        } // new (neighbour)node isn't in the closed list
                        if (!inClosedList){
                            /* assigning g based on the g of the current node */
                            val newG = currentNode.properties.g + getTrackDistance(currentNode.properties.neighbours[k].trackId, allTracks)
                            j = 0
                            val openListSize = openList.size
                            var isInOpenList = false
                            var openListIndexOfNeighbour = 0
                            //neighbour found in open list
                            //check if your g value isn't smaller
                            while (j < openListSize) {
                                if (currentNode.properties.neighbours[k].neighbourId == openList[j].properties.id) {
                                    isInOpenList = true
                                    calcNode = openList[j]
                                    openListIndexOfNeighbour = j
                                    break
                                }
                                j++
                            }
                            //neighbour isn't in openlist
                            if (!isInOpenList) {
                                // A neighbour seen for the first time is the shared object from
                                // allNodes, so the values written below land on the caller's node.
                                calcNode = searchNode(currentNode.properties.neighbours[k].neighbourId, allNodes)
                            }
                            /* check if don't need to store the neighbour */
                            if (calcNode.properties.id != startNode.properties.id) {
                                /* if the neighbour wasn't in the open list */
                                if (!isInOpenList) {
                                    // A new neighbour gets h, g, f = g + h and the node and track
                                    // it came by, then joins the open list.
                                    calcNode.properties.h = GeoCalculations.calculateDistance(calcNode.geometry.coordinates[0],
                                        calcNode.geometry.coordinates[1],
                                        endNode.geometry.coordinates[0],
                                        endNode.geometry.coordinates[1])
                                    calcNode.properties.g = newG
                                    calcNode.properties.f = calcNode.properties.g + calcNode.properties.h
                                    calcNode.properties.parentNodeId = currentNode.properties.id
                                    calcNode.properties.trackIdToParent = currentNode.properties.neighbours[k].trackId
                                    openList.add(calcNode)

                                } else if (isInOpenList && newG < calcNode.properties.g) {
                                    // A shorter way to an open node replaces its g and parent.
                                    // calcNode is the same object as
                                    // openList[openListIndexOfNeighbour], so the next line's f
                                    // already reads the new g. Example: g 1500 dropping to 1400
                                    // with h 800 gives f 2200.
                                    openList[openListIndexOfNeighbour].properties.g = newG
                                    openList[openListIndexOfNeighbour].properties.f = calcNode.properties.g + calcNode.properties.h
                                    openList[openListIndexOfNeighbour].properties.parentNodeId = currentNode.properties.id
                                    openList[openListIndexOfNeighbour].properties.trackIdToParent = currentNode.properties.neighbours[k].trackId
                                }
                            }
                        }
                        k++
                    }
                }
            }
            //endNode is reached
            result.add(currentNode)
            var done = false
            while (!done){
                // Each pass finds one parent, and the break keeps a single match per step.
                for (i in 0 until closedList.size){
                    if (closedList[i].properties.id == currentNode.properties.parentNodeId){
                        result.add(0, closedList[i])
                        currentNode = closedList[i]
                        break
                    }
                }
                if (currentNode.properties.id == startNode.properties.id){
                    done = true
                }
            }
            return result
        }

        /**
         * Returns a loop that leaves the start and comes back to it with total distance strictly
         * between min and the budget, or an empty list when none is found or the search runs past
         * five seconds. switchSorting scales the point where neighbour ordering flips, and
         * overLapping lets the earliest part of the path be reused.
         */
        fun loopPath(startId: Int, min: Int, max: Int, allNodes : List<Node>, allTracks: List<Track>, switchSorting : Double, overLapping: Int): List<Node>{
            val startTime = Date()
            val start = searchNode(startId, allNodes)
            // Distance budget, lowered below max when the start is a dead end.
            var maxRemovalCount = max.toDouble()
            //init arraylists
            var path = Route()
            var allPaths = arrayListOf<Route>()
            var foundPaths = arrayListOf<Route>()

            //check if the start is dead end
            val startNeighbors = start.properties.neighbours
            val isEndPoint: Boolean
            // node is the loop's anchor: the start, or the far end of its stub. The closing test
            // and the direction sort both measure against it, not against the path's last node.
            var node = start
            path.start = node
            path.addStartNode(node)
            // A dead-end start has one way out, walked there and back. The path already holds that
            // track once, so the budget is charged for the way back. Example: max 10000 with a 400
            // stub leaves 9600. The search then continues from the stub's far node.
            if (startNeighbors.size == 1){
                isEndPoint = true
                node = searchNode(startNeighbors[0].neighbourId, allNodes)
                maxRemovalCount -= getTrackDistance(startNeighbors[0].trackId, allTracks)
                path.addSegment(node, searchTrack(startNeighbors[0].trackId, allTracks))
            }
            else{
                isEndPoint = false
            }
            // allPaths acts as a stack. Partial routes are pushed and taken at index 0, so the
            // search is depth first.
            allPaths.add(path)
            // only the neighbours of the first path get shuffled
            var multipleRoutesOrNot = 1.0
            while (allPaths.size != 0){
                val now = Date()
                // Whole seconds by integer division, so the cutoff comes once at least 6000 ms
                // have passed.
                val seconds = (now.time - startTime.time) / 1000
                if (seconds > 5){
                    return arrayListOf()
                }
                val currentPath = allPaths.get(0)
                allPaths.remove(currentPath)
                // Past half the scaled budget the sort is reversed. Example: max 10000 and
                // switchSorting 1.0 flip once the distance exceeds 5000.
                val switchDirection = currentPath.distance > (maxRemovalCount * switchSorting)/2
                val currentNeighbours = getNeighboursNotInPath(currentPath, currentPath.lastNode, isEndPoint, overLapping)
                var closestNeighbours = convertNeighbourListNodeList(currentNeighbours, allNodes)
                // Each accepted neighbour is pushed at index 0 in this order, so the last one is
                // explored first. Nearest-first sorting therefore sends the search to the
                // neighbour farthest from the anchor, and after the switch the reversed sort sends
                // it to the nearest one, heading home.
                closestNeighbours = sortNodesByDistance(closestNeighbours, node, switchDirection)
                // Only the first expansion is shuffled, since the counter then drops to zero; this
                // varies the opening direction between calls.
                if (multipleRoutesOrNot > 0) {
                    closestNeighbours.shuffle()
                    multipleRoutesOrNot -= 1.0
                }
                if (closestNeighbours.size > 0){
                    for (neighbour in closestNeighbours){
                        if (neighbour.properties.id == node.properties.id){
                            // The closing segment goes on a copy, so the siblings that follow still
                            // grow from currentPath without it.
                            val closedPath = getRouteCopy(currentPath)
                            closedPath.addSegment(node, searchTrack(getTrackToHere(neighbour.properties.id, currentNeighbours), allTracks))
                            //check if route is between min and max)
                            if (closedPath.distance > min && closedPath.distance < maxRemovalCount) {
                                foundPaths.add(closedPath)
                                //add end point to route (end point is a dead end
                                if (isEndPoint){
                                    // closedPath.tracks.get(0) is reused as the track back to
                                    // closedPath.start. foundPaths holds the same object, so it
                                    // sees this segment too.
                                    closedPath.addSegment(closedPath.start, closedPath.tracks.get(0))
                                }
                                return setParent(closedPath)
                            }
                        }
                        else {
                            //changing route length
                            var nextTrack =
                                searchTrack(
                                    getTrackToHere(
                                        neighbour.properties.id,
                                        currentNeighbours
                                    ), allTracks
                                )
                            // Route length after taking this track.
                            val currRouteLength = currentPath.distance + nextTrack.properties.distance
                            //greedy approach, check if length + distance to the endpoint is shorter than the max route length
                            val remainingDistance = GeoCalculations.calculateDistance(
                                node.geometry.coordinates[0],
                                node.geometry.coordinates[1],
                                neighbour.geometry.coordinates[0],
                                neighbour.geometry.coordinates[1]
                            )
                            val tempRoute = getRouteCopy(currentPath)
                            // Prunes when the new length plus the neighbour's straight distance
                            // back to the anchor reaches the budget. Example: 3000 so far, a 500
                            // track and 2000 back give 5500, which stays under a 9600 budget.
                            if (currRouteLength + remainingDistance < maxRemovalCount){
                                tempRoute.addSegment(neighbour, nextTrack)
                                allPaths.add(0, tempRoute)
                            }
                        }
                    }
                }
            }
            // Reached when every branch was pruned or closed outside the bounds.
            return ArrayList()
        }

        /**
         * Straight Euclidean distance on the raw coordinate values, e.g. (0, 0) to (3, 4) gives 5.
         */
        private fun calculateH(paramX : Double, paramY : Double, endX : Double, endY : Double) : Double {
            return (sqrt((paramX - endX).pow(2) + (paramY - endY).pow(2)))
        }

        /**
         * Distance of the first track with this id. The loop has no upper bound, so the id must be
         * present, otherwise indexing past the end throws.
         */
        private fun getTrackDistance(trackID : Int, tracks: List<Track>) : Double {
            //find the track in tracks
            var foundTrack = false
            var i = 0
            var distance = 0.0
            while (!foundTrack){
                if (tracks[i].properties.id == trackID){
                    distance = tracks[i].properties.distance
                    foundTrack = true
                }
                i += 1
            }
            return distance
        }

        /**
         * Returns the first node with this id, or a new default Node when none matches.
         */
        private fun searchNode(neighbourID : Int, allNodes : List<Node>) : Node {
            var result = Node()
            var j = 0
            val size = allNodes.size
            while (j < size) {
                if (neighbourID == allNodes[j].properties.id) {
                    result = allNodes[j]
                    break
                }
                j++
            }
            return result
        }

        /**
         * Returns the first track with this id, or a new default Track when none matches.
         */
        private fun searchTrack(trackID : Int, allTracks : List<Track>) : Track {
            var result = Track()
            var i = 0
            val size = allTracks.size
            while (i < size) {
                if (trackID == allTracks[i].properties.id) {
                    result = allTracks[i]
                    break
                }
                i++
            }
            return result
        }

        /**
         * Keeps node's neighbours whose track and node ids are both absent from the path. When
         * isEndPoint is set, the first node id is dropped. With removeCount > 0 and both lists
         * longer than twice removeCount, the first removeCount ids of each are dropped too, so the
         * path may cross its own oldest part. Example: removeCount 2 with 7 node ids and 6 track
         * ids drops two of each.
         */
        private fun getNeighboursNotInPath(path : Route, node : Node, isEndPoint : Boolean, removeCount : Int) : List<NodeNeighbour>{
            val result = ArrayList<NodeNeighbour>()
            val trackIds = path.trackIds
            val tempPathIdList = path.nodeIds
            if (isEndPoint){
                tempPathIdList.removeAt(0)
            }
            if (removeCount > 0){
                if (tempPathIdList.size > removeCount * 2){
                    if (trackIds.size > removeCount * 2){
                        tempPathIdList.subList(0,removeCount).clear()
                        trackIds.subList(0, removeCount).clear()
                    }
                }
            }
            for (neighbours in node.properties.neighbours){
                if (!(trackIds.contains(neighbours.trackId))){
                    if (!(tempPathIdList.contains(neighbours.neighbourId))){
                        result.add(neighbours)
                    }
                }
            }
            return result
        }

        /**
         * Maps each neighbour id to its node in order; a missing id yields a default Node.
         */
        private fun convertNeighbourListNodeList(l : List<NodeNeighbour>, allNodes : List<Node>) : MutableList<Node>{
            val result = ArrayList<Node>()
            for (i in l){
                result.add(searchNode(i.neighbourId, allNodes))
            }
            return result
        }

        /**
         * Returns l ordered nearest-first from startNode, or farthest-first when sortReverse is
         * set. sortBy is stable, so equal distances keep their input order.
         */
        private fun sortNodesByDistance(l : List<Node>, startNode : Node, sortReverse : Boolean) : MutableList<Node>{
            val resultList = ArrayList<Node>()
            val tempList = ArrayList<DistanceStart>()
            var i = 0
            for (node in l){
                val listItem = DistanceStart()
                listItem.id = node.properties.id
                listItem.positionInList = i
                listItem.distance = GeoCalculations.calculateDistance(startNode.geometry.coordinates[0],
                    startNode.geometry.coordinates[1],
                    node.geometry.coordinates[0],
                    node.geometry.coordinates[1])
                tempList.add(listItem)
                i++
            }
            //sort nodes by distance
            tempList.sortBy { it.distance }
            for (i in tempList){
                // positionInList maps each sorted entry back to its own element of l, so repeated
                // ids stay separate entries.
                resultList.add(l[i.positionInList])
            }
            if (sortReverse){
                resultList.reverse()
            }
            return resultList
        }

        /**
         * Returns the track of the first entry reaching id, or -1 when none does; with two tracks
         * to one neighbour, the first is always used.
         */
        private fun getTrackToHere(id : Int, l : List<NodeNeighbour>) : Int{
            var result = -1
            for (i in l){
                if (i.neighbourId == id){
                    result = i.trackId
                    break
                }
            }
            return result
        }

        /**
         * Turns a finished route into the output list. The first element is the route's first node
         * object itself; each later element is a new Node copying the listed fields. All copies
         * name the route start as parent. After the first node is removed from pathList, index i
         * pairs route node i+1 with track i for trackIdToParent.
         */
        private fun setParent(path : Route) : List<Node>{
            val pathList = path.nodes
            val trackIds = path.trackIds
            val result = ArrayList<Node>()

            val n = Node()
            result.add(pathList[0])
            pathList.removeAt(0)

            n.properties.id = pathList[0].properties.id
            n.properties.color = pathList[0].properties.color
            n.properties.userId = pathList[0].properties.userId
            n.properties.label = pathList[0].properties.label
            n.properties.parentNodeId = path.start.properties.id
            n.properties.trackIdToParent = trackIds[0]
            n.properties.region = pathList[0].properties.region
            n.properties.revert = pathList[0].properties.revert
            n.geometry.coordinates.add(pathList[0].geometry.coordinates[0])
            n.geometry.coordinates.add(pathList[0].geometry.coordinates[1])
            n.properties.signed = pathList[0].properties.signed
            result.add(n)

            for (i in 1 until pathList.size ){
                val nt = Node()
                nt.properties.id = pathList[i].properties.id
                nt.properties.color = pathList[i].properties.color
                nt.properties.userId = pathList[i].properties.userId
                nt.properties.label = pathList[i].properties.label
                nt.properties.parentNodeId = path.start.properties.id
                nt.properties.trackIdToParent = trackIds[i]
                nt.properties.region = pathList[i].properties.region
                nt.geometry.coordinates.add(pathList[i].geometry.coordinates[0])
                nt.geometry.coordinates.add(pathList[i].geometry.coordinates[1])
                nt.properties.signed = pathList[i].properties.signed
                nt.properties.revert = pathList[i].properties.revert
                result.add(nt)
            }
            return result
        }

        private fun getRouteCopy(r : Route) : Route{
            // Copies both lists so sibling branches can grow apart; start and the Node and Track
            // objects inside are shared.
            return Route(r.nodes.toMutableList(),r.tracks.toMutableList(),r.start)
        }

    }
}
