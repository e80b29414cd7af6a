/*
 * Asks the server whether the current user has already bought a challenge, and hands the reply to
 * a callback on the UI thread. It waits three seconds and checks that the device is online. It
 * then POSTs the fixed code "check", the key, the user id and "none" for the three store order
 * fields. The result is the raw body on 200, ResultCode.INVALID_REQUEST on 400, "noConnection"
 * when offline and "noResult" otherwise. As in the activation task, the shared loaderDialog is
 * dismissed and cleared before the callback when showLoader is set.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

internal class ChallengeAlreadyBoughtTask(
        private val context: Context,
        private val endPoint: String,
        private val showLoader: Boolean,
        private val loaderDialog: Ref.ObjectRef<Dialog?>,
        private val callback: (String) -> Unit

): (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {

        val countDownTime = 3L
        // Blocks the calling thread for three seconds, so it must run off the UI thread.
        TimeUnit.SECONDS.sleep(countDownTime)

        var serverResponse: String? = "noResult"

        if (!Helper.isOnline(context)) {
            serverResponse = "noConnection"
        } else {

            // Setup request-connection.
            val serverConnection = URL(endPoint).openConnection() as HttpURLConnection
            serverConnection.requestMethod = "POST"
            // Enables the request body; outputStream cannot be used without this.
            serverConnection.doOutput = true

            // Push data to the server.
            val dataWriter = OutputStreamWriter(serverConnection.outputStream)

            // The three order fields always carry "none", so only the user id varies between
            // calls. getUserData must return a user, or the !! throws.
            dataWriter.write(URLEncoder.encode("code", "UTF-8")
                    + "=" + URLEncoder.encode("check", "UTF-8")
                    + "&" + URLEncoder.encode("key", "UTF-8")
                    + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8")
                    + "&" + URLEncoder.encode("userid", "UTF-8")
                    + "=" + URLEncoder.encode(Helper.getUserData(context)!!.id.toString(), "UTF-8")
                    + "&" + URLEncoder.encode("androidToken", "UTF-8")
                    + "=" + URLEncoder.encode("none", "UTF-8")
                    + "&" + URLEncoder.encode("androidOrderId", "UTF-8")
                    + "=" + URLEncoder.encode("none", "UTF-8")
                    + "&" + URLEncoder.encode("appleOrderId", "UTF-8")
                    + "=" + URLEncoder.encode("none", "UTF-8"))
            // Sends the buffered form body before the response code is read.
            dataWriter.flush()



            // Read response from server.
            val responseCode = serverConnection.responseCode
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                serverResponse = ResultCode.INVALID_REQUEST
            } else if (responseCode == HttpURLConnection.HTTP_OK) {

                // ok, response received
                val inputReader = BufferedReader(InputStreamReader(serverConnection.inputStream))
                val response = StringBuilder()
                var line: String?
                while (inputReader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                inputReader.close()
                serverResponse = response.toString()

            }
        }


        // update the UI thread
        task.uiThread {

            if(showLoader){
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }

            callback(serverResponse!!)
        }

    }
}
