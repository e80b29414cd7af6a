/*
 * Sends the given user's data to the refresh web service on an Anko background thread and reports
 * a status string back on the UI thread. invoke waits one second, checks connectivity, posts a
 * form-encoded body, and on HTTP 200 stores the returned JSON through Helper.saveUserData. The
 * loader dialog held in the shared ObjectRef is dismissed and cleared before the callback runs, so
 * a caller that sets showLoader should place the dialog in that ref before starting the task.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

@Suppress("ClassName")
internal class RefreshUserDataTask(
        private val context: Context,
        private val user: MobileUser?,
        private val showLoader: Boolean,
        private val loaderDialog: Ref.ObjectRef<Dialog?>,
        private val callback: (String) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>): Unit = with(task) {
        TimeUnit.SECONDS.sleep(1)
        // The result starts as noResult and keeps that value for any HTTP status other than 200 or
        // 400, so the callback receives one of noResult, noConnection, the invalid-request code,
        // ok or error.
        var result = "noResult"

        if (!Helper.isOnline(context)) {
            result = "noConnection"
        } else try {
            // The language code from Helper becomes the first path segment of the endpoint.
            val url = URL("https://api.routes.example/" + Helper.getLanguage(context) + "/0/none/webservices/RefreshDataMobileUserVfWk")

            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            val writer = OutputStreamWriter(conn.outputStream)
            // Each name and value is URL-encoded separately and joined with = and &, the
            // application/x-www-form-urlencoded format; Gson turns a null user into the JSON text
            // null.
            writer.write(
                    URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&"
                            + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("wk", "UTF-8") + "&"
                            + URLEncoder.encode("userdata", "UTF-8") + "=" + URLEncoder.encode(Gson().toJson(user), "UTF-8"))
            writer.flush()
            // Reading responseCode sends the request and blocks until the server answers.
            val code = conn.responseCode
            val responseMessage = conn.responseMessage

            if (code == 400) {
                result = ResultCode.INVALID_REQUEST
            } else if (code == 200) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val json = StringBuilder()
                // Lines are joined without their line breaks, which leaves a JSON document's
                // meaning unchanged.
                var current: String? = reader.readLine()
                while (current != null) {
                    json.append(current)
                    current = reader.readLine()
                }
                reader.close()
                result = json.toString()
                if (Helper.isJSONValid(result)) {

                    // store the returned user data

                    Helper.saveUserData(context, result)
                    result = "ok"
                } else {
                    result = "error"
                }
            }

        } catch (e: IOException) {
            // a network error or timeout is told as no connection
            result = "noConnection"
        }

        // The dialog and the caller's UI code are touched only here, on the UI thread, never from
        // the background thread.
        uiThread {
            if (showLoader) {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }
            callback(result)
        }
    }

}
