/*
 * Computes a loop route on a background thread, starting from a given node and staying within a
 * distance range. Routing.loopPath returns the ordered nodes of the loop, and Helper converts
 * their ids into segments between nodes. The segments are stored in a shared holder. On the UI
 * thread the optional loader is dismissed and the holder's value is passed to the callback. A null
 * or empty loop gives null. An exception gives a null callback without touching the holder.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context

import java.util.ArrayList

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class GetLoopTask(private val showLoader:Boolean, private val startNode:Node, private val minDistance:Int, private val maxDistance:Int, private val nodes:List<Node>, private val tracks:List<Track>, private val segments:Ref.ObjectRef<List<SegmentBetweenNodes>?>, private val context:Context, private val loaderDialog:Ref.ObjectRef<Dialog?>, private val callback:(List<SegmentBetweenNodes>?) -> Unit): (AnkoAsyncContext<AsyncTasks.Companion>)->Unit {
    override fun invoke(asyncContext:AnkoAsyncContext<AsyncTasks.Companion>) {
        // The one-second pause happens only when a loader is shown.
        if(showLoader) {
            //zodat de loader ziet verschijnen
            java.util.concurrent.TimeUnit.SECONDS.sleep(1)
        }
        try {
            val list = Routing.loopPath(startNode.properties.id, minDistance, maxDistance, nodes, tracks, 0.75, 1)
            if (list != null) {
                if(list.isNotEmpty()) {
                    // The ids are kept in the loop's node order, which the conversion turns into a
                    // path.
                    val splitIds = ArrayList<Int>()
                    for (i in 0 until list.size) {
                        splitIds.add(list[i].properties.id)
                    }

                    // The nodes and tracks are passed along so the ids can be resolved into
                    // segments.
                    segments.element = Helper.convertNodeIdsToPath(splitIds, nodes, tracks, context)
                }
                else{
                    segments.element = null
                }
            }
            else{
                segments.element = null
            }
            asyncContext.uiThread { _ ->
                if(showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                // The callback receives the same value that was just stored in the shared holder.
                callback.invoke(segments.element)
            }
        } catch (e:Exception) {
            // On failure the dialog is dismissed and callback invoked with null, on the UI thread
            // as well.
            asyncContext.uiThread { _ ->
                if(showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback.invoke(null)
            }
        }
    }
}
