/*
 * Saves a computed route into the local SavedRoutes database on a background thread and returns
 * the stored route on the UI thread. invoke sums the segment distances, fills a LocalSavedRoute
 * with the node list, start coordinates, current user id and a generated control code, then
 * inserts it through DbHelper. Success is also written into the shared resultToReturn ref; any
 * exception, including one from an empty segment list or from having no stored user, makes the
 * callback receive null.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class SaveRouteTask(
        private val segments: List<SegmentBetweenNodes>,
        private val routename: String?,
        private val context: Context,
        private val resultToReturn: Ref.BooleanRef,
        private val showLoader: Boolean,
        private val loaderDialog: Ref.ObjectRef<Dialog?>,
        private val callback: (LocalSavedRoute?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>): Unit = with(task) {
        TimeUnit.SECONDS.sleep(2)

        var distance = 0.0
        try {

            // calculate distance of this route
            for (segment in segments) {
                distance += segment.distance
            }

            // save route locally
            val savedRoute = LocalSavedRoute()
            savedRoute.name = routename
            savedRoute.fetchcode = Helper.getNodeListStringForSegments(segments)
            savedRoute.distance = distance
            savedRoute.added = Date()
            // The first node of the first segment supplies the start point, taking the first and
            // last entries of its coordinate list.
            savedRoute.latitude = segments.first().nodes.first().geometry.coordinates.first()
            savedRoute.longitude = segments.first().nodes.first().geometry.coordinates.last()
            savedRoute.userid = Helper.getUserData(context)!!.id
            // The control code joins the user id, the literal wk, six random characters and the
            // current epoch milliseconds, so user 42 gives 42.wk.<random>.<millis>.
            savedRoute.controlcode = savedRoute.userid.toString() + ".wk." + Helper.getRandomString(6) + "." + Date().time.toString()
            savedRoute.timestampDate = Date()
            savedRoute.node_coords = Helper.getNodeCoordsForRoute(segments)
            savedRoute.routesource = 1
            val routesDb = DbHelper(context, "SavedRoutes")
            routesDb.openOrCreateDb()
            val insertId = routesDb.insertSavedRoute(savedRoute)
            routesDb.close()

            // A positive row id from insertSavedRoute counts as success.
            resultToReturn.element = insertId > 0

            uiThread {
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                if (resultToReturn.element) {
                    // The database row id is copied onto the route only on success, so the
                    // callback's route carries its stored id.
                    savedRoute.id = insertId.toInt()
                    callback(savedRoute)
                } else {
                    callback(null)
                }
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
