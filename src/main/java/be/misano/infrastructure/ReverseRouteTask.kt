/*
 * Rebuilds route segments for the clicked nodes in reverse order on a background thread and hands
 * them to the UI thread. The node ids are collected from last to first and passed with the node
 * and track lists to Helper.convertNodeIdsToPath, whose result is also stored in the shared
 * segments ref. Any exception makes the callback receive null instead.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ReverseRouteTask(
        private val clickedNodes: List<Node>,
        private val segments: Ref.ObjectRef<List<SegmentBetweenNodes>?>,
        private val nodes: List<Node>,
        private val tracks: List<Track>,
        private val context: Context,
        private val showLoader: Boolean,
        private val loaderDialog: Ref.ObjectRef<Dialog?>,
        private val callback: (List<SegmentBetweenNodes>?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>): Unit = with(task) {
        try {
            TimeUnit.SECONDS.sleep(3)
            val idsInBackwardsOrder = ArrayList<Int>()
            // Pre-decrement starts at the last index: for three clicked nodes i takes 2, 1, 0 and
            // the loop stops at -1; an empty list adds nothing.
            var i: Int = clickedNodes.size
            while (--i >= 0) {
                idsInBackwardsOrder.add(clickedNodes[i].properties.id)
            }

            // reconstruct the calculated routesegments based on nodeids
            segments.element = Helper.convertNodeIdsToPath(idsInBackwardsOrder, nodes, tracks, context)

            // Both the success and failure paths dismiss and clear the loader before calling back,
            // so the dialog is not left open.
            uiThread {
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(segments.element)
            }
        } catch (ex: Exception) {
            uiThread {
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(null)
            }
        }
    }

}
