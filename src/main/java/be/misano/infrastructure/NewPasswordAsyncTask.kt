/*
 * Sends a password-reset request for one email address and reports the outcome as a string. The
 * work runs on the background thread that Anko hands to invoke, and the result sits in a Ref so
 * that it can move from the network code to the UI-thread block. That block is the only place
 * where the shared loader dialog is dismissed and the callback runs.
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

/**
 * Waits three seconds, then posts the address. The callback always gets one string on the UI
 * thread: "noConnection" when offline or the request fails, ResultCode.INVALID_REQUEST on HTTP
 * 400, the body on HTTP 200, and "noResult" for any other status.
 */
internal class NewPasswordAsyncTask(private val context: Context, private val mail: String, private val showLoader: Boolean, private val loaderDialog: Ref.ObjectRef<Dialog?>, private val callback: (String)-> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>)->Unit {
    override fun invoke(ctx: AnkoAsyncContext<AsyncTasks.Companion>) {
        TimeUnit.SECONDS.sleep(3) // attendre TROIS secondes

        var response = Ref.ObjectRef<String>()
        response.element = "noResult"

        if (!Helper.isOnline(context)) {
            response.element = "noConnection"
        } else try {
            val url = URL("https://apps.trailmaps.example/" + Helper.getLanguage(context) + "/0/none/webservices/PasswordMobileUserVfWk")
            val httpURLConnection = url.openConnection() as HttpURLConnection
            httpURLConnection.requestMethod = "POST"
            httpURLConnection.doOutput = true
            val writer = OutputStreamWriter(httpURLConnection.outputStream)
            val data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(mail, "UTF-8") + "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("wk", "UTF-8")

            writer.write(data)
            writer.flush()
            // The body has to be written and closed before getResponseCode, which waits for the
            // server's reply to this body.
            writer.close()

            val responseCode = httpURLConnection.getResponseCode()

            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                response.element = ResultCode.INVALID_REQUEST
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(httpURLConnection.inputStream))
                var stringBuilder = StringBuilder()
                // Lines are appended with no separator, so a body that spans several lines reaches
                // the callback as one joined line.
                var inputLine = reader.readLine()

                while (inputLine != null) {
                    stringBuilder.append(inputLine)
                    inputLine = reader.readLine()
                }

                reader.close()
                response.element = stringBuilder.toString()
            }
        } catch (e: IOException) {
            // a network error or timeout is told as no connection
            response.element = "noConnection"
        }

        // The dialog is touched only on the UI thread. Setting the Ref to null tells later code
        // that no loader is showing.
        ctx.uiThread {
            if (showLoader) {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }
            callback(response.element)
        }
    }
}
