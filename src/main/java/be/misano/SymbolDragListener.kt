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
        // The symbol's data holds an int node reference; the later data!! calls throw if a symbol
        // was created without one.
        val data = annotation!!.data?.asJsonPrimitive?.asInt
        var redrawWindDirection = false

        val rtpChangeRoutePoint = owner.owner.owner.getString(R.string.rtpChangeRoutePoint)
        val rtpDeletePoint = owner.owner.owner.getString(R.string.rtpDeletePoint)
        val rtpMovePoint = owner.owner.owner.getString(R.string.rtpMovePoint)

        fun deleteRoutePoint() {
            AsyncTasks.deleteRoutePoint(
                owner.owner.owner.networkData?.nodes!!,
                owner.owner.owner.networkData?.tracks!!,
                owner.owner.owner.addedSegments,
                owner.owner.owner.clickedNodes,
                data!!,
                owner.owner.owner.applicationContext,
                owner.owner.owner,
                true,
                owner.owner.owner.getString(R.string.calcRoute)
            ) { result: DragResult? ->
                if (result == null)
                    // No route found: only a message is shown and the map and route lists are left
                    // as they were.
                    Helper.showMessageOneButtonWithCallback(
                        owner.owner.owner.getString(R.string.noRouteFound),
                        "OK", owner.owner.owner, false
                    ) { /*do nothing*/ }
                else {
                    // The map is cleared and the route rebuilt: clickedNodes gets the first
                    // segment's start, then one end node per segment.
                    owner.owner.owner.clearMap()
                    owner.owner.owner.clickedNodes.add(result.segments?.first()?.nodes!!.first())
                    owner.owner.owner.addSelectedNode(result.segments?.first()?.nodes!!.first(), null)

                    //teken het track op het scherm van elk punt in  de segments
                    if (result.segments != null) {
                        for (segment in result.segments) {
                            owner.owner.owner.clickedNodes.add(segment.nodes.last())
                            owner.owner.owner.drawTrack(segment)
                            // Index 0 is skipped because each segment's first node is already
                            // marked as the start or the previous segment's end.
                            for (index in 1 until segment.nodes.size)
                                owner.owner.owner.addSelectedNode(segment.nodes[index], segment)
                            owner.owner.owner.addedSegments.add(segment)
                        }
                    }

                    owner.owner.owner.setTotalDistance()
                }
            }
        }

        Helper.showMessageTwoButtons(
            rtpChangeRoutePoint, rtpDeletePoint, rtpMovePoint,
            owner.owner.owner, true
        ) { s ->
            if (s == "button1") {
                // Removing a point from a route of at most two nodes, or three when the first and
                // last share an id, leaves no route, so the map is cleared instead.
                if (owner.owner.owner.clickedNodes.size <= 2 || (owner.owner.owner.clickedNodes.size <= 3 && owner.owner.owner.clickedNodes.first().properties.id == owner.owner.owner.clickedNodes.last().properties.id)) {
                    owner.owner.owner.clearMap()
                } else {
                    deleteRoutePoint()
                }
            } else if (s == "button2" || s == "cancel") {
                // Dismissing the dialog still applies the drag; only the second button also
                // redraws the wind direction.
                if (s != "cancel")
                    redrawWindDirection = true

                AsyncTasks.redrawRouteAfterDrag(
                    owner.owner.owner.networkData?.nodes!!,
                    owner.owner.owner.networkData?.tracks!!,
                    owner.owner.owner.addedSegments,
                    owner.owner.owner.clickedNodes,
                    data!!,
                    annotation.latLng,
                    redrawWindDirection,
                    owner.owner.owner.applicationContext,
                    owner.owner.owner, true, owner.owner.owner.getString(R.string.calcRoute)
                ) { result: DragResult? ->
                    if (result == null)
                        Helper.showMessageOneButtonWithCallback(
                            owner.owner.owner.getString(R.string.noRouteFound),
                            "OK", owner.owner.owner, false
                        ) { /*do nothing*/ }
                    else if (result.message == "0") {
                        owner.owner.owner.clearMap()
                        owner.owner.owner.clickedNodes.add(result.newNode)
                        owner.owner.owner.addSelectedNode(result.newNode, null)
                    } else {
                        owner.owner.owner.clearMap()
                        owner.owner.owner.clickedNodes.add(result.segments?.first()?.nodes!!.first())
                        owner.owner.owner.addSelectedNode(result.segments?.first()?.nodes!!.first(), null)

                        if (result.segments != null) {
                            for (segment in result.segments) {
                                owner.owner.owner.clickedNodes.add(segment.nodes.last())
                                owner.owner.owner.drawTrack(segment)
                                for (index in 1 until segment.nodes.size)
                                    owner.owner.owner.addSelectedNode(segment.nodes[index], segment)
                                owner.owner.owner.addedSegments.add(segment)
                            }
                        }
                        owner.owner.owner.setTotalDistance()
                        // The route is redrawn even when the drag is not accepted; result.message
                        // then explains why.
                        if (!result.dragOk) {
                            Helper.showMessageOneButtonWithCallback(
                                result.message,
                                "OK",
                                owner.owner.owner,
                                false
                            ) { /*do nothing*/ }
                        }
                    }
                }
            }
        }
    }

    override fun onAnnotationDragStarted(annotation: Symbol?) {
    }
}
