package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Reads the user's saved routes that are not deleted: the own routes (routesource 1), or with
 * withOnlineRoutes the online routes (routesource 2). The callback gets the list, or savedRoutes
 * (null) when reading fails.
 */
internal class GetAllSavedRoutesTask(private val context: Context,
                                     private val savedRoutes: List<LocalSavedRoute>?,
                                     private val userId: Int,
                                     private val withOnlineRoutes: Boolean,
                                     private val showLoader: Boolean,
                                     private val loaderDialog: Dialog?,
                                     private val callback: (List<LocalSavedRoute>?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        var routes = savedRoutes

        try {
            val dbHelper = DbHelper(context, "SavedRoutes")
            dbHelper.openOrCreateDb()
            routes = dbHelper.getAllLocalSavedRoutes(userId, false, withOnlineRoutes)
            dbHelper.close()
        } catch (e: Exception) {
            // the routes stay unknown
        }

        val result = routes
        task.uiThread {
            if (showLoader) loaderDialog?.dismiss()
            callback(result)
        }
    }
}
