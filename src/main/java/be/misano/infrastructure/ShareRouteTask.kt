/*
 * Posts the route's group, user, node list and distance, with the key and platform, to the share
 * web service on a background thread. A reply that passes the JSON check is parsed into a
 * ShareResult with Gson. Back on the UI thread, the task closes the loader when showLoader is set
 * and hands the result to the callback. Every failure path ends in a null result, so callers must
 * check for it.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import com.google.gson.Gson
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
 * Shares a route (a node list "12-34-56" or a coordinate JSON) with the web service. The callback
 * gets the ShareResult with the link, the QR image and the route code, or null when offline, on
 * another status than 200, on an unreadable reply or on an exception.
 */
internal class ShareRouteTask(private val context: Context,
                              private val groupId: Int,
                              private val userId: Int,
                              private val distance: Double,
                              private val nodeList: String,
                              private val showLoader: Boolean,
                              private val loaderDialog: Dialog?,
                              private val callback: (ShareResult?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        TimeUnit.SECONDS.sleep(1)

        // Stays null unless every step succeeds: online, status 200, valid JSON and parsing.
        var shareResult: ShareResult? = null
        try {
            // Offline, no request is sent and the callback gets null.
            if (Helper.isOnline(context)) {
                val url = URL("https://service.example/" + Helper.getLanguage(context) + "/0/none/webservices/ShareRouteVfWk")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                val writer = OutputStreamWriter(conn.outputStream)
                // The body is form-encoded. For example, distance 12.5 is sent as the text 12.5,
                // and the node list 12-34-56 stays as written because URLEncoder leaves hyphens
                // unchanged, while a coordinate JSON's brackets are percent-encoded.
                writer.write(URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&"
                        + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("wk", "UTF-8") + "&"
                        + URLEncoder.encode("groupId", "UTF-8") + "=" + URLEncoder.encode(groupId.toString(), "UTF-8") + "&"
                        + URLEncoder.encode("userId", "UTF-8") + "=" + URLEncoder.encode(userId.toString(), "UTF-8") + "&"
                        + URLEncoder.encode("nodes", "UTF-8") + "=" + URLEncoder.encode(nodeList, "UTF-8") + "&"
                        + URLEncoder.encode("distance", "UTF-8") + "=" + URLEncoder.encode(distance.toString(), "UTF-8"))
                // The body must be flushed before responseCode is read.
                writer.flush()

                // Any other status leaves shareResult null.
                if (conn.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val json = StringBuilder()
                    // Reply lines are concatenated without line breaks.
                    var line: String? = reader.readLine()
                    while (line != null) {
                        json.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    // Only text that Helper.isJSONValid accepts is parsed; otherwise shareResult
                    // stays null.
                    if (Helper.isJSONValid(json.toString())) {
                        // Gson fills ShareResult's fields from the matching JSON names.
                        shareResult = Gson().fromJson(json.toString(), ShareResult::class.java)
                    }
                }
            }
        } catch (e: Exception) {
            // a reply that is no ShareResult counts as a failed share
            shareResult = null
        }

        // Copied to a val for the UI-thread lambda.
        val result = shareResult
        task.uiThread {
            // The loader is closed only when showLoader is set, and always before the callback
            // runs.
            if (showLoader) loaderDialog?.dismiss()
            callback(result)
        }
    }
}
