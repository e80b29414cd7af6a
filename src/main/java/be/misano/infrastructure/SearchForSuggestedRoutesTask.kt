package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Searches the stored suggested routes in the given language between minDistance and maxDistance
 * km, near the place or, for a place without coordinates, by its name. The callback gets the routes found, or
 * suggestedRoutes (an empty list when null) when the search fails.
 */
internal class SearchForSuggestedRoutesTask(private val context: Context,
                                            private val suggestedRoutes: List<SuggestedRouteApi>?,
                                            private val minDistance: Int,
                                            private val maxDistance: Int,
                                            private val place: SearchPlace,
                                            private val language: String,
                                            private val loaderDialog: Dialog?,
                                            private val callback: (List<SuggestedRouteApi>) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        TimeUnit.SECONDS.sleep(1)
        var routes = suggestedRoutes ?: ArrayList()

        try {
            val dbHelper = DbHelper(context, "SavedRoutes")
            dbHelper.openOrCreateDb()
            routes = dbHelper.getSuggestedRoutesWithFilter(minDistance, maxDistance, place, language)
            dbHelper.close()
        } catch (e: Exception) {
            // nothing found
        }

        val result = routes
        task.uiThread {
            loaderDialog?.dismiss()
            callback(result)
        }
    }
}
