/*
 * Posts the API key and a platform value to an endpoint and reports the reply as a status string
 * to a callback on the UI thread. The string is "ok_" followed by the body on 200 and
 * ResultCode.INVALID_REQUEST on 400. It is "noConnection" when offline or when the request throws
 * IOException, and stays "noResult" for any other status.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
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

internal class DownloadZcard(private val context: Context,
                             private val endPoint: String,
                             private val showLoader: Boolean,
                             private val loaderDialog: Ref.ObjectRef<Dialog?>,
                             private val callback: (String) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        // A two-second pause comes before any work.
        TimeUnit.SECONDS.sleep(2)

        // Kept as "noResult" when the reply status is neither 200 nor 400.
        var result = "noResult"

        if (Helper.isOnline(context)) {
            try {
                val url = URL(endPoint)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true

                val writer = OutputStreamWriter(conn.outputStream)
                // Both fields are URL-encoded, and platform is sent as "wk".
                writer.write(URLEncoder.encode("key","UTF-8")+"="+ URLEncoder.encode(ResultCode.SECURITY_KEY,"UTF-8")+"&"+ //API key
                        URLEncoder.encode("platform","UTF-8")+"="+ URLEncoder.encode("wk","UTF-8"))
                writer.flush()

                if (conn.responseCode == 400) {
                    // invalid call
                    result = ResultCode.INVALID_REQUEST
                } else if (conn.responseCode == 200) {
                    // OK
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))

                    val strBuilder = StringBuilder()
                    var line: String? = reader.readLine()

                    while (line != null) {
                        strBuilder.append(line)
                        line = reader.readLine()
                    }

                    reader.close()

                    result = strBuilder.toString()

                    // The prefix marks success, so a body "abc" reaches the callback as "ok_abc"
                    // and the body starts after the first three characters.
                    result = "ok_" + result
                }
            } catch (e: IOException) {
                // The server could not be reached: the same status as no connection.
                result = "noConnection"
            }
        } else {
            result = "noConnection"
        }

        task.uiThread {
            // Without showLoader the dialog is left as it is.
            if (showLoader) {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }

            callback(result)
        }
    }
}
