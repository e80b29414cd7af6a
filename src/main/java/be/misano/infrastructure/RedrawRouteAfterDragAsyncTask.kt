/*
 * Moves one point of a route to the node closest to where the user dropped it, then rebuilds the
 * route's segments. After a one-second pause, the node in nodes nearest newPoint is found. With a
 * single clicked node, that node is the whole result. Otherwise, when redraw is set, it takes the
 * dragged node's place in clickedNodes, which is changed in place, and Helper.convertNodeIdsToPath
 * builds the path, with a fallback to the old ids. The DragResult goes both into the shared
 * dragResult Ref and to the callback on the UI thread. Any exception gives the callback null
 * instead.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context

import be.misano.R

import com.mapbox.mapboxsdk.geometry.LatLng

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RedrawRouteAfterDragAsyncTask(private val clickedNodes: MutableList<Node>, private val nodes: List<Node>, private val newPoint: LatLng, private val dragResult: Ref.ObjectRef<DragResult?>, private val redraw: Boolean, private val context: Context, private val tracks: List<Track>, private val draggedNodeId: Int, private val showLoader: Boolean, private val loaderDialog: Ref.ObjectRef<Dialog?>, private val callback: (DragResult?)-> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>)->Unit {
    override  fun invoke(ctx: AnkoAsyncContext<AsyncTasks.Companion>) {
        try {
            TimeUnit.SECONDS.sleep(1) // attendre UNE seconde

            if (clickedNodes.size == 1) {
                var closestNode: Node? = null
                // The value 20000.0 is an upper bound. A node is picked only if its distance is
                // below it, so with an empty nodes list or all nodes that far away, closestNode
                // stays null. The !! below then throws, and the catch turns that into a null
                // callback.
                var smallestDistance: Double = 20000.0

                for (node: Node in nodes) {
                    // The node's side of the distance uses the first and last values of its
                    // geometry coordinates, passed in that order before newPoint's latitude and
                    // longitude.
                    val distance: Double = GeoCalculations.calculateDistance(node.geometry.coordinates.first(), node.geometry.coordinates.last(), newPoint.latitude, newPoint.longitude)
                    if (distance < smallestDistance) {
                        smallestDistance = distance
                        closestNode = node
                    }
                }

                dragResult.element = DragResult()
                dragResult.element?.message = "0"
                dragResult.element?.segments = null
                dragResult.element?.dragOk = true
                // With only one point, no path is built: segments stay null, the message is "0"
                // and the drag counts as done.
                dragResult.element?.newNode = closestNode!!
            } else { // MIDI ou FIN
                if (redraw) { // demander si le nouveau MID ou FIN est le meilleur
                    var closestNode: Node? = null
                    var smallestDistance: Double = 20000.0

                    for (node: Node in nodes) {
                        val distance: Double = GeoCalculations.calculateDistance(node.geometry.coordinates.first(), node.geometry.coordinates.last(), newPoint.latitude, newPoint.longitude)
                        if (distance < smallestDistance) {
                            smallestDistance = distance
                            closestNode = node
                        }
                    }

                    // A node already in the route is matched by id. If there is a match, the drag
                    // changes nothing: segments are rebuilt from the current ids with the
                    // dragError message, and dragOk is not set.
                    var sameNode: Node? = null
                    for (node: Node in clickedNodes) {
                        if (node.properties.id == closestNode?.properties?.id) {
                            sameNode = node
                            break
                        }
                    }

                    if (sameNode != null) { // DON'T UPDATE
                        val tempNodeIds = ArrayList<Int>()
                        for (i in clickedNodes.indices) {
                            tempNodeIds.add(clickedNodes[i].properties.id)
                        }

                        dragResult.element = DragResult()
                        dragResult.element?.message = context.getString(R.string.dragError)
                        dragResult.element?.segments = Helper.convertNodeIdsToPath(tempNodeIds, nodes, tracks, context = context)
                    } else{ // UPDATE
                        val tempNodeIds = ArrayList<Int>()
                        for (i in clickedNodes.indices) {
                            tempNodeIds.add(clickedNodes[i].properties.id)
                        }

                        // draggedNodeId is matched against node ids, not list positions. A
                        // first or last match gives 0 or size - 1. In the middle scan, the last
                        // matching position wins. With no match, the default of 0 stays.
                        var indexToBeReplaced = 0

                        if (draggedNodeId == clickedNodes.first().properties.id) {
                            indexToBeReplaced = 0
                        }else if (draggedNodeId == clickedNodes.last().properties.id) {
                            indexToBeReplaced = clickedNodes.size - 1
                        }else{
                            var counter = 0
                            for (node: Node in clickedNodes) {
                                if (draggedNodeId == node.properties.id) {
                                    indexToBeReplaced = counter
                                }
                                counter++
                            }
                        }

                        // The dragged node is kept so it can be put back. Because clickedNodes is
                        // the caller's list, anyone holding it sees the swap.
                        val draggedNode = clickedNodes[indexToBeReplaced]
                        clickedNodes[indexToBeReplaced] = closestNode!!

                        // For example, with ids [4, 9, 12], dragged id 9 and closest id 15, this
                        // gives [4, 15, 12], while tempNodeIds still holds [4, 9, 12].
                        val tempNewNodeIds = ArrayList<Int>()
                        for (i in clickedNodes.indices) {
                            tempNewNodeIds.add(clickedNodes[i].properties.id)
                        }

                        dragResult.element = DragResult()
                        // In the redraw branches the message is always dragError, so success is
                        // told only by dragOk.
                        dragResult.element?.message = context.getString(R.string.dragError)
                        dragResult.element?.segments = Helper.convertNodeIdsToPath(tempNewNodeIds, nodes, tracks, context = context)
                        // If no path can be built through the new node, the dragged node goes
                        // back into the list and the pre-drag ids in tempNodeIds are used instead.
                        if (dragResult.element?.segments == null) {
                            clickedNodes[indexToBeReplaced] = draggedNode
                            dragResult.element?.segments = Helper.convertNodeIdsToPath(tempNodeIds, nodes, tracks, context = context)
                        }
                        // dragOk is true only when the path through the new node was built; the
                        // fallback path keeps the message.
                        if (dragResult.element?.segments != null && clickedNodes[indexToBeReplaced] == closestNode) {
                            dragResult.element?.dragOk = true
                        }
                    }
                }
                else{ // DON'T UPDATE
                    // When redraw is off, the route is rebuilt from the unchanged ids, and dragOk
                    // is still set to true.
                    val tempNodeIds = ArrayList<Int>()
                    for (i in clickedNodes.indices) {
                        tempNodeIds.add(clickedNodes[i].properties.id)
                    }

                    dragResult.element = DragResult()
                    dragResult.element?.message = context.getString(R.string.dragError)
                    dragResult.element?.segments = Helper.convertNodeIdsToPath(tempNodeIds, nodes, tracks, context = context)
                    dragResult.element?.dragOk = true
                }
            }

            // The result is delivered on the UI thread after the loader is dismissed and its Ref
            // cleared. dragResult also keeps it for whoever holds the Ref.
            ctx.uiThread {
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(dragResult.element)
            }
        } catch (ex: Exception) {
            // Any exception, such as from the !! calls, indexing or path building, ends here and
            // gives the callback null.
            ctx.uiThread {
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(null)
            }
        }
    }
}
