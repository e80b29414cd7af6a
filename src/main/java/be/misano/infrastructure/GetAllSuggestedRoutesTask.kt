/*
 * Runs as an Anko background block. When a sync is due and the device is online, it posts the key
 * and platform form to the suggested-routes web service and reads the JSON reply into
 * SuggestedRouteApi objects. Those routes replace the premium routes table through dbHelper, and
 * the sync time is recorded. It then switches to the UI thread, closes the loader and reports
 * whether routes are available. Any failure is swallowed, and the earlier state is reported
 * instead.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Replaces the stored suggested routes with the catalogue of the web service when a sync is due.
 * The callback gets true when suggested routes can be searched: fetched and stored now, or, when
 * no sync was due or the fetch failed, numberOfRoutes routes are already stored.
 */
internal class GetAllSuggestedRoutesTask(private val needsSync: Boolean,
                                         private val context: Context,
                                         private val isUpdated: Boolean,
                                         private val numberOfRoutes: Int,
                                         private val dbHelper: DbHelper,
                                         private val loaderDialog: Dialog?,
                                         private val callback: (Boolean) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    /**
     * Starts from the caller's value and changes only after a non-empty reply; it decides whether
     * the sync time is written.
     */
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        var updated = isUpdated
        // Fallback answer: with numberOfRoutes 3 and no sync, the callback gets true; with 0 it
        // gets false.
        var routesStored = numberOfRoutes > 0

        // Without a due sync or a connection, no request is made and the fallback stands.
        if (needsSync && Helper.isOnline(context)) {
            TimeUnit.SECONDS.sleep(1)
            try {
                val url = URL("https://service.example/" + Helper.getLanguage(context) + "/0/none/webservices/GetSuggestedRoutesVfWk")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                val writer = OutputStreamWriter(conn.outputStream)
                // The body is form-encoded, and each name and value is URL-encoded so their
                // characters cannot break the name=value pairs.
                writer.write(URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&"
                        + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("wk", "UTF-8"))
                writer.flush()

                // Any status other than 200 leaves the fallback in place.
                if (conn.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val json = StringBuilder()
                    // Lines are joined without separators, which JSON parsing does not need.
                    var line: String? = reader.readLine()
                    while (line != null) {
                        json.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    // The TypeToken keeps the element type, so Gson builds SuggestedRouteApi
                    // objects rather than generic maps.
                    val routes: List<SuggestedRouteApi>? = Gson().fromJson(json.toString(), object : TypeToken<List<SuggestedRouteApi>>() {}.type)
                    // A null or empty reply keeps the stored routes instead of wiping them.
                    if (routes != null && routes.isNotEmpty()) {
                        dbHelper.openOrCreateDb()
                        // The old routes are emptied before the insert. If the insert stores
                        // nothing, routesStored becomes false even when routes existed before.
                        dbHelper.emptyPremiumRoutes()
                        updated = dbHelper.insertAllPremiumRoutes(routes) > 0
                        routesStored = updated
                        dbHelper.close()
                        if (updated) {
                            // Recorded only after a successful insert, so a failed insert leaves
                            // the previous sync time in place.
                            Helper.setLastSyncSuggestedRoutes(context, System.currentTimeMillis())
                        }
                    }
                }
            } catch (e: Exception) {
                // the stored routes, if any, stay in use
            }
        }

        // Copied to a val so the UI-thread lambda captures a fixed value.
        val result = routesStored
        task.uiThread {
            // The loader is dismissed on the UI thread before the callback, whatever the outcome.
            loaderDialog?.dismiss()
            callback(result)
        }
    }
}
