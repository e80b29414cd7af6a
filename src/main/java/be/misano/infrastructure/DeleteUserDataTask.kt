/*
 * Asks the web service to delete a user's data and reports the outcome as a status string. invoke
 * waits one second and checks connectivity. It then posts the user as form-encoded JSON and maps
 * the response to a status. On the UI thread it closes the loader dialog when showLoader is set
 * and passes the status to callback.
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

class DeleteUserDataTask(private val context: Context,
                         private val user: MobileUser,
                         private val showLoader: Boolean,
                         private val loaderDialog: Ref.ObjectRef<Dialog?>,
                         private  val callback: (String) -> Unit): (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit
{
    override fun invoke(asyncContext: AnkoAsyncContext<AsyncTasks.Companion>)
    {
        TimeUnit.SECONDS.sleep(1)
        // Stays noResult when the server answers with a code other than 200 or 400.
        var result = "noResult"
        if (!Helper.isOnline(context))
            result = "noConnection"
        else try
        {
            val url = URL("https://apps.trailmaps.example/${Helper.getLanguage(context)}/0/none/webservices/DeleteDataMobileUser")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            val wr = OutputStreamWriter(conn.outputStream)
            // Each name and value is URL-encoded on its own, so the JSON can hold characters such
            // as & and = without breaking the form.
            val data = URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&" +
                    URLEncoder.encode("userdata", "UTF-8") + "=" + URLEncoder.encode(Gson().toJson(user), "UTF-8")
            wr.write(data)
            wr.flush()
            val responseCode = conn.responseCode
            val responseMessage = conn.responseMessage
            if (responseCode == 400)
                result = ResultCode.INVALID_REQUEST
            else if (responseCode == 200)
            {
                val inputStream = BufferedReader(InputStreamReader(conn.inputStream))
                val response = StringBuilder()
                // Lines are joined without separators, so a body of "ok" followed by a newline
                // still counts as ok; any other text becomes error.
                inputStream.forEachLine { line -> response.append(line) }
                inputStream.close()
                result = response.toString()
                result = if(result == "ok") "ok" else "error"
            }
        }
        catch (e: IOException)
        {
            // a network error or timeout is told as no connection
            result = "noConnection"
        }
        // Only IOException is caught above, so this step runs with whatever status the try
        // produced, including noConnection.
        asyncContext.uiThread {
            if (showLoader)
            {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }
            callback(result)
        }
    }
}
