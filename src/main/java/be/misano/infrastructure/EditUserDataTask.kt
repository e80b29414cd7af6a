/*
 * Runs off the main thread: after a one-second pause it checks connectivity, posts the user as
 * form-encoded JSON to the language-specific edit service and reduces the outcome to one result
 * string. Only a 200 reply that parses as a user is stored. The loader is dismissed and the
 * callback is called on the UI thread.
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
 * Posts the edited user as JSON and stores the user JSON the service replies with. The callback
 * gets "noConnection", ResultCode.INVALID_REQUEST, "ok", "error" or "noResult".
 */
internal class EditUserDataTask(private val context: Context,
                                private val user: MobileUser,
                                private val showLoader: Boolean,
                                private val loaderDialog: Dialog?,
                                private val callback: (String) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    /**
     * Network I/O stays in this background part; only the block passed to task.uiThread touches
     * the loader and the callback.
     */
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        TimeUnit.SECONDS.sleep(1)
        // Stays "noResult" when the reply code is neither 200 nor 400, for example 500.
        var result = "noResult"

        try {
            if (!Helper.isOnline(context)) {
                result = "noConnection"
            } else {
                val url = URL("https://api.routes.example/" + Helper.getLanguage(context) + "/0/none/webservices/EditDataMobileUserVfWk")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                val writer = OutputStreamWriter(conn.outputStream)
                // The form body holds three URL-encoded UTF-8 pairs: key, platform "wk", and
                // userdata with the whole user serialised by Gson.
                writer.write(URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&"
                        + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("wk", "UTF-8") + "&"
                        + URLEncoder.encode("userdata", "UTF-8") + "=" + URLEncoder.encode(Gson().toJson(user), "UTF-8"))
                writer.flush()
                // Reading the code sends the request and blocks until the status arrives.
                val code = conn.responseCode

                // A 400 reply maps to ResultCode.INVALID_REQUEST without its body being read.
                if (code == 400) {
                    result = ResultCode.INVALID_REQUEST
                } else if (code == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val json = StringBuilder()
                    var line: String? = reader.readLine()
                    // Lines are joined without separators; the JSON parse that follows does not
                    // depend on the lost line breaks.
                    while (line != null) {
                        json.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    // Only a reply that reads as a user replaces the stored user data.
                    result = if (Helper.isJSONValid(json.toString()) && Gson().fromJson(json.toString(), MobileUser::class.java) != null) {
                        // The raw reply text is saved, not a re-serialised copy of the parsed
                        // user.
                        Helper.saveUserData(context, json.toString())
                        "ok"
                    } else "error"
                }
            }
        } catch (e: Exception) {
            // Any exception, such as an I/O failure or a Gson parse error, ends as "error".
            result = "error"
        }

        // A val fixes the outcome that the UI-thread block hands to the callback.
        val finalResult = result
        task.uiThread {
            // The loader is closed before the callback runs, and only if this task was asked to
            // show one.
            if (showLoader) loaderDialog?.dismiss()
            callback(finalResult)
        }
    }
}
