/*
 * Sends one check-in to the InsertAppCheckin web service from a background task run through Anko's
 * async context. When the device is online, the AppCheckin is turned into JSON with Gson and
 * posted as a form-encoded body together with the security key. Any exception from that network
 * work is caught and dropped. It then moves to the UI thread and, if showLoader is set, dismisses
 * the shared loader dialog and clears its holder.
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
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AppCheckinInsert(private val context : Context, private val data : AppCheckin, private val showLoader : Boolean, private val loaderDialog : Ref.ObjectRef<Dialog?>)
    :Function1<AnkoAsyncContext<AsyncTasks.Companion>, Unit> {

    override fun invoke(asyncContext: AnkoAsyncContext<AsyncTasks.Companion>) {

        try {
            if (Helper.isOnline(context) ) {

                val url = URL("https://" + "service.example" + "/" + Helper.getLanguage(context) + "/0" + "/" + "none" + "/webservices/" + "InsertAppCheckin")

                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true

                val wr : OutputStreamWriter = OutputStreamWriter(conn.outputStream)
                // The local val shadows the data property, which is why the line below uses
                // this.data. The body has the form checkin=<encoded JSON>&key=<encoded key>.
                // Encoding each value keeps quotes, braces and ampersands in the JSON from
                // splitting the fields.
                val data =
                    URLEncoder.encode("checkin", "UTF-8") + "=" + URLEncoder.encode(
                        Gson().toJson(this.data),
                        "UTF-8"
                    ) + "&" +
                            URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8")

                wr.write(data)

                wr.flush()

                val status = conn.responseCode

                if(status == 400){

                }else if(status == 200){

                        val bufferReader =
                            BufferedReader(InputStreamReader(conn.inputStream))
                        val builder = StringBuilder()

                        var line = bufferReader.readLine()
                        while (line != null) {
                            builder.append(line)
                            line = bufferReader.readLine()
                        }
                        bufferReader.close()

                }
            }

        } catch (e: Exception) {

        }

        // Reached whether or not the check-in above threw, so the loader is always dismissed.
        asyncContext.uiThread {
            if(showLoader){loaderDialog?.element?.dismiss();loaderDialog?.element = null}
        }
    }
}
