/*
 * Loads the challenge groups from the "SavedRoutes" database on a background thread. It stores the
 * first group in the shared holder and then, on the UI thread, dismisses the optional loader and
 * passes the holder's value to the callback.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class GetLatestChallengeTask(private val context:Context, private val group:Ref.ObjectRef<ChallengeGroupApp?>, private val showLoader:Boolean, private val loaderDialog:Ref.ObjectRef<Dialog?>, private val callback:(ChallengeGroupApp?) -> Unit): (AnkoAsyncContext<AsyncTasks.Companion>)->Unit {
    override fun invoke(asyncContext:AnkoAsyncContext<AsyncTasks.Companion>) {
        val dbHelper = DbHelper(context, "SavedRoutes")
        dbHelper.openOrCreateDb()
        val challengeGroups = dbHelper.allChallengesForList
        dbHelper.close()
        // With no groups the holder keeps whatever it held before, possibly null. The callback
        // receives that value.
        if(challengeGroups.size>0) {
            group.element = challengeGroups[0]
        }
        asyncContext.uiThread { _ ->
            if(showLoader) {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }
            callback.invoke(group.element)
        }
    }
}
