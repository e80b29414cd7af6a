/*
 * Handles the end of a drag on a route-point symbol by asking the user in a dialog whether to
 * delete the point or move it. Dismissing the dialog also redraws the route. Delete and move both
 * pass the activity's network nodes, tracks, addedSegments and clickedNodes to an AsyncTasks call.
 * The DragResult callback then clears the map and refills clickedNodes, the selected nodes, the
 * drawn tracks and addedSegments from the returned segments. All of this state lives on the
 * activity reached through owner.owner.
 */
package be.misano

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.DragResult
import be.misano.infrastructure.Helper
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol

class SymbolDragListener(private var owner: MapReadyCallback) : OnSymbolDragListener {

    override fun onAnnotationDrag(symbol: Symbol?) {
    }

    override fun onAnnotationDragFinished(annotation: Symbol?) {
        // The dragged symbol's data holds an int for the point, which is passed with !! to both
        // AsyncTasks calls. A symbol without data throws at that point.
        val data = annotation!!.data?.asJsonPrimitive?.asInt
        // The dialog callback captures this flag and sets it only for the second button. It tells
        // redrawRouteAfterDrag whether to move the point to the drag position.
        var movePoint = false

        val rtpChangeRoutePoint = owner.owner.activity.getString(R.string.rtpChangeRoutePoint)
        val rtpDeletePoint = owner.owner.activity.getString(R.string.rtpDeletePoint)
        val rtpMovePoint = owner.owner.activity.getString(R.string.rtpMovePoint)

        // Declared locally so it can capture data. Only the first dialog button runs it.
        fun deleteRoutePoint() {
            AsyncTasks.deleteRoutePoint(
                owner.owner.activity.networkData?.nodes!!,
                owner.owner.activity.networkData?.tracks!!,
                owner.owner.activity.addedSegments,
                owner.owner.activity.clickedNodes,
                data!!,
                owner.owner.activity.applicationContext,
                owner.owner.activity,
                true,
                owner.owner.activity.getString(R.string.calcRoute)
            ) { result: DragResult? ->
                if (result == null)
                    Helper.showMessageOneButtonWithCallback(
                        owner.owner.activity.getString(R.string.noRouteFound),
                        "OK", owner.owner.activity, false
                    ) { /*do nothing*/ }
                else {
                    owner.owner.activity.clearMap()
                    // The rebuild starts with the first node of the first returned segment, added
                    // with no segment. For segments [A,B,C] and [C,D], clickedNodes ends as A, C,
                    // D and the selected nodes as A, B, C, D, because the inner loop skips index 0
                    // of each segment.
                    owner.owner.activity.clickedNodes.add(result.segments?.first()?.nodes!!.first())
                    owner.owner.activity.addSelectedNode(result.segments?.first()?.nodes!!.first(), null)

                    //teken het track op het scherm van elk punt in  de segments
                    if (result.segments != null) {
                        for (segment in result.segments) {
                            owner.owner.activity.clickedNodes.add(segment.nodes.last())
                            owner.owner.activity.drawTrack(segment)
                            for (index in 1 until segment.nodes.size)
                                owner.owner.activity.addSelectedNode(segment.nodes[index], segment)
                            owner.owner.activity.addedSegments.add(segment)
                        }
                    }

                    // The total distance is recomputed only after every segment is back in
                    // addedSegments.
                    owner.owner.activity.setTotalDistance()
                }
            }
        }

        Helper.showMessageTwoButtons(
            rtpChangeRoutePoint, rtpDeletePoint, rtpMovePoint,
            owner.owner.activity, true
        ) { s ->
            if (s == "button1") {
                // With at most two clicked nodes, or three where the first and last share an id (a
                // loop such as A-B-A), the map is cleared outright and no route is recalculated.
                if (owner.owner.activity.clickedNodes.size <= 2 || (owner.owner.activity.clickedNodes.size <= 3 && owner.owner.activity.clickedNodes.first().properties.id == owner.owner.activity.clickedNodes.last().properties.id)) {
                    owner.owner.activity.clearMap()
                } else {
                    deleteRoutePoint()
                }
            } else if (s == "button2" || s == "cancel") {
                // Dismissing the dialog still redraws the route; only the second button also
                // moves the dragged point to the nearest node.
                if (s != "cancel")
                    movePoint = true

                AsyncTasks.redrawRouteAfterDrag(
                    owner.owner.activity.networkData?.nodes!!,
                    owner.owner.activity.networkData?.tracks!!,
                    owner.owner.activity.addedSegments,
                    owner.owner.activity.clickedNodes,
                    data!!,
                    annotation.latLng,
                    movePoint,
                    owner.owner.activity.applicationContext,
                    owner.owner.activity, true, owner.owner.activity.getString(R.string.calcRoute)
                ) { result: DragResult? ->
                    if (result == null)
                        Helper.showMessageOneButtonWithCallback(
                            owner.owner.activity.getString(R.string.noRouteFound),
                            "OK", owner.owner.activity, false
                        ) { /*do nothing*/ }
                    else if (result.message == "0") {
                        owner.owner.activity.clearMap()
                        owner.owner.activity.clickedNodes.add(result.newNode)
                        owner.owner.activity.addSelectedNode(result.newNode, null)
                    } else {
                        // This is the same rebuild that follows a delete: start node first, then
                        // each segment's last node, track and remaining nodes.
                        owner.owner.activity.clearMap()
                        owner.owner.activity.clickedNodes.add(result.segments?.first()?.nodes!!.first())
                        owner.owner.activity.addSelectedNode(result.segments?.first()?.nodes!!.first(), null)

                        if (result.segments != null) {
                            for (segment in result.segments) {
                                owner.owner.activity.clickedNodes.add(segment.nodes.last())
                                owner.owner.activity.drawTrack(segment)
                                for (index in 1 until segment.nodes.size)
                                    owner.owner.activity.addSelectedNode(segment.nodes[index], segment)
                                owner.owner.activity.addedSegments.add(segment)
                            }
                        }
                        owner.owner.activity.setTotalDistance()
                        // When dragOk is false, the recalculated route is still drawn and
                        // result.message is then shown to the user.
                        if (!result.dragOk) {
                            Helper.showMessageOneButtonWithCallback(
                                result.message,
                                "OK",
                                owner.owner.activity,
                                false
                            ) { /*do nothing*/ }
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing happens when a drag starts or moves. All the work waits until the drag finishes.
     */
    override fun onAnnotationDragStarted(annotation: Symbol?) {
    }
}
