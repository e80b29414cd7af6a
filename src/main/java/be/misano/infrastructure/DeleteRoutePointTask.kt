/*
 * Removes one node from a route being edited, on a background thread, and rebuilds the route from
 * the nodes that are left. invoke picks the position to remove in the caller's clickedNodes list
 * and changes that list in place. It then turns the remaining ids into path segments and stores a
 * new DragResult in the shared dragResult reference. Back on the UI thread it closes the loader
 * dialog when showLoader is set and passes the result to callback, or passes null when any step
 * threw.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import be.misano.R
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DeleteRoutePointTask(private val deletedNodeId: Int,
                                    private val clickedNodes: MutableList<Node>,
                                    private val dragResult: Ref.ObjectRef<DragResult?>,
                                    private val context: Context,
                                    private val nodes: List<Node>,
                                    private val tracks: List<Track>,
                                    private val showLoader: Boolean,
                                    private val loaderDialog: Ref.ObjectRef<Dialog?>,
                                    private  val callback: (DragResult?) -> Unit): (AnkoAsyncContext<AsyncTasks.Companion>) -> kotlin.Unit
{
    override fun invoke(asyncContext: AnkoAsyncContext<AsyncTasks.Companion>): kotlin.Unit
    {
        try
        {
            TimeUnit.SECONDS.sleep(1)
            // deletedNodeId is matched against node ids, not list positions. The first and last
            // ids are checked before the full scan.
            val index: Int = if(deletedNodeId == clickedNodes.first().properties.id)
                0
            else if(deletedNodeId == clickedNodes.last().properties.id)
                clickedNodes.count() - 1
            else
            {
                // last matching position, or the first node when none matches
                clickedNodes.withIndex()
                    .lastOrNull { node -> deletedNodeId == node.value.properties.id }?.index ?: 0
            }
            clickedNodes.removeAt(index)
            val idsList: MutableList<Int> = mutableListOf()
            clickedNodes.forEach { node -> idsList.add(node.properties.id) }
            // The error message is set before the path is known and stays set even on success;
            // only dragOk tells whether segments were built.
            dragResult.element = DragResult()
            dragResult.element?.message = context.getString(R.string.dragError)
            dragResult.element?.segments = Helper.convertNodeIdsToPath(idsList, nodes, tracks, context)
            if(dragResult.element?.segments != null)
                dragResult.element?.dragOk = true
            asyncContext.uiThread {
                if (showLoader)
                {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(dragResult.element)
            }
        }
        catch(_: Exception)
        {
            asyncContext.uiThread {
                if (showLoader)
                {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(null)
            }
        }
    }
}
