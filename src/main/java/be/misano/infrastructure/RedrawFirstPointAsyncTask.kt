/*
 * After a three-second pause, hands the first clicked node to the callback on the UI thread. When
 * showLoader is set, the shared loader dialog is dismissed and cleared first.
 */
package be.misano.infrastructure

import android.app.Dialog

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RedrawFirstPointAsyncTask(private val showLoader: Boolean, private val loaderDialog: Ref.ObjectRef<Dialog?>, private val callback: (Node?)-> Unit, private val clickedNodes: List<Node>) : (AnkoAsyncContext<AsyncTasks.Companion>)->Unit {
    override fun invoke(ctx: AnkoAsyncContext<AsyncTasks.Companion>) {
        try {
            TimeUnit.SECONDS.sleep(3) // attendre TROIS secondes

            ctx.uiThread {
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(clickedNodes.first())
            }
        } catch (ex: Exception) {
            // This block is reached if the sleep is interrupted or if posting to the UI thread
            // throws. The callback then gets null.
            if (showLoader) {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }
            callback(null)
        }
    }
}
