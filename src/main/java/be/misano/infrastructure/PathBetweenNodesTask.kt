package be.misano.infrastructure

import android.app.Dialog
import android.content.Context

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Finds the path between two nodes off the UI thread. It stores the result in the shared segments
 * ref and passes it to the callback.
 */
internal class PathBetweenNodesTask(//to show alert
        private val showLoader: Boolean, //to determine far distances
        private val far: Ref.BooleanRef, //params
        private val startNode: Node, private val endNode: Node, private val segments: Ref.ObjectRef<List<SegmentBetweenNodes>?>, private val nodes: List<Node>, private val tracks: List<Track>,
        private val context: Context, //to dismiss alert
        private var loaderDialog: Ref.ObjectRef<Dialog?>, private val callback: (segments: List<SegmentBetweenNodes>?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<AsyncTasks.Companion>) {
        //have to wait a second to prevent too much alerts
        if (showLoader && far.element) {
            TimeUnit.SECONDS.sleep(1)
        }
        try {
            //get path
            val nodeIds = listOf<Int>().toMutableList<Int>()
            // The order is start first, then end, so the path runs from startNode to endNode.
            nodeIds.add(startNode.properties.id)
            nodeIds.add(endNode.properties.id)
            segments.element = Helper.convertNodeIdsToPath(nodeIds, nodes, tracks, context)
            //callback to ui with data
            asyncContext.uiThread {
                //unlock ui and dismiss alert
                if (showLoader && loaderDialog.element != null) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(segments.element)
            }
        } catch (e: Exception) {
            // On failure the loader is dismissed and the callback receives null instead of
            // segments.
            asyncContext.uiThread {
                if (showLoader) {
                    //unlock ui and dismiss alert
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(null)
            }
        }
    }
}
