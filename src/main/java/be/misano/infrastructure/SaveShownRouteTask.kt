package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import java.util.Date
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Stores a route that is shown but not yet saved (for example a suggested route) in the user's
 * own routes, with the segments it was drawn from. The callback gets the saved route with its row
 * id, or null when saving failed.
 */
internal class SaveShownRouteTask(private val route: LocalSavedRoute,
                              private val segments: List<SegmentBetweenNodes>,
                              private val context: Context,
                              private val isSaved: Boolean,
                              private val showLoader: Boolean,
                              private val loaderDialog: Dialog?,
                              private val callback: (LocalSavedRoute?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        TimeUnit.SECONDS.sleep(1)
        var saved = isSaved

        try {
            // the saved copy belongs to the logged-in user and is one of the own routes
            route.userid = Helper.getUserData(context)!!.id
            if (route.controlcode.isNullOrEmpty()) {
                route.controlcode = route.userid.toString() + ".wk." + Helper.getRandomString(6) + "." + Date().time.toString()
            }
            if (route.distance == 0.0) {
                route.distance = segments.sumOf { it.distance }
            }
            route.added = Date()
            route.timestampDate = Date()
            // Coordinate routes keep their coordinates in the fetch code, node routes list their
            // node coordinates.
            route.node_coords = if (route.fetchcode!!.contains("]]")) "freeroute" else Helper.getNodeCoordsForRoute(segments)
            route.routesource = 1
            route.deleted = 0

            val routesDb = DbHelper(context, "SavedRoutes")
            routesDb.openOrCreateDb()
            val insertId = routesDb.insertSavedRoute(route)
            routesDb.close()
            saved = insertId > 0
            if (saved) {
                route.id = insertId.toInt()
            }
        } catch (e: Exception) {
            saved = false
        }

        val result = if (saved) route else null
        task.uiThread {
            if (showLoader) loaderDialog?.dismiss()
            callback(result)
        }
    }
}
