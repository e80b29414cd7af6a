/*
 * Rebuilds a route from the clicked nodes after a three-second pause. Their ids, in click order,
 * go to Helper.convertNodeIdsToPath, and the result is stored in the shared segments Ref. On the
 * UI thread, the loader dialog is dismissed and cleared when showLoader is set, and the segments
 * are passed to the callback.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RedrawRouteAsyncTask(private val clickedNodes: List<Node>, private val segments: Ref.ObjectRef<List<SegmentBetweenNodes>?>, private val nodes: List<Node>, private val tracks: List<Track>, private val context: Context, private val showLoader: Boolean, private val loaderDialog: Ref.ObjectRef<Dialog?>, private val callback: (List<SegmentBetweenNodes>?)-> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>)->Unit {
    override fun invoke(ctx: AnkoAsyncContext<AsyncTasks.Companion>) {
        try {
            TimeUnit.SECONDS.sleep(3) // attendre TROIS secondes

            val tempNodeIds = ArrayList<Int>()
            for (i in clickedNodes.indices) {
                tempNodeIds.add(clickedNodes[i].properties.id)
            }

            // The path can be null, and the callback then gets null just as it does on failure.
            segments.element = Helper.convertNodeIdsToPath(tempNodeIds, nodes, tracks, context = context)

            ctx.uiThread {
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(segments.element)
            }
        } catch (ex: Exception) {
            // On an exception the callback gets null. The Ref keeps whatever it held before, since
            // the assignment above was not reached or did not finish.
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
