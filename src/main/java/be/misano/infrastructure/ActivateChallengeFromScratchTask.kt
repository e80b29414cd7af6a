/*
 * Activates a challenge from a voucher code on a background thread and reports the outcome as a
 * string on the UI thread. After a fixed three-second wait and an online check, it POSTs a
 * form-encoded body to endPoint. On HTTP 200 it parses the reply as a ChallengeGroup, downloads
 * and unzips that group, and checks for an active challenge. The caller shares loaderDialog
 * through a Ref. When showLoader is set, that dialog is dismissed and cleared just before the
 * callback, so the caller must have stored it there first.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Implements the function type taken by the Anko async helpers, so an instance can be handed over
 * as the block to run off the main thread.
 */
internal class ActivateChallengeFromScratchTask(
        private val context: Context,
        private val endPoint: String,
        private val voucherCode: String,
        private val showLoader: Boolean,
        private val loaderDialog: Ref.ObjectRef<Dialog?>,
        private val callback: (String) -> Unit

): (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {

        val countDownTime = 3L
        // This sleep blocks the current thread for three seconds, so invoke must not run on the UI
        // thread.
        TimeUnit.SECONDS.sleep(countDownTime)

        // Stays "noResult" when the reply is neither 400 nor 200, for example a 500.
        var serverResponse: String? = "noResult"

        if (!Helper.isOnline(context)) {
            serverResponse = "noConnection"
        } else {

            // The list that is POST'd to the server as JSON.
            val challengeSessions = arrayListOf<ChallengeSession>()

            // Setup request-connection.
            try {
                val serverConnection = URL(endPoint).openConnection() as HttpURLConnection
                serverConnection.requestMethod = "POST"
                // doOutput must be true before outputStream is requested, or the request body
                // cannot be written.
                serverConnection.doOutput = true

                // Push data to the server.
                val dataWriter = OutputStreamWriter(serverConnection.outputStream)

                // Builds a form body in which every key and value is URL-encoded.
                // challengeSessions is always the empty list, serialized by Gson as "[]".
                // getUserData must return a stored user, or the !! throws.
                dataWriter.write(URLEncoder.encode("code", "UTF-8")
                        + "=" + URLEncoder.encode(voucherCode, "UTF-8")
                        + "&" + URLEncoder.encode("key", "UTF-8")
                        + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8")
                        + "&" + URLEncoder.encode("userid", "UTF-8")
                        + "=" + URLEncoder.encode(Helper.getUserData(context)!!.id.toString(), "UTF-8")
                        + "&" + URLEncoder.encode("challengeSessions", "UTF-8")
                        + "=" + URLEncoder.encode(Gson().toJson(challengeSessions), "UTF-8")
                        + "&" + URLEncoder.encode("platform", "UTF-8")
                        + "=" + URLEncoder.encode("wk", "UTF-8"))
                // Flushing sends the buffered body before responseCode is read, which completes
                // the request.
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
                    // The raw body becomes the result if parsing or downloading below throws,
                    // since the catch leaves it unchanged.
                    serverResponse = response.toString()


                    try {

                        val challengeGroup = Gson().fromJson(serverResponse, ChallengeGroup::class.java) as ChallengeGroup
                        val challengeGroupId = challengeGroup.id

                        // download the content of the challenge group locally
                        val downloadSuccess = Helper.downloadAndUnzipChallengeGroup(context!!, challengeGroupId, challengeGroup, Helper.getUserData(context)!!.id)
                        // Example: a downloaded group with id 42 and a found active challenge give
                        // "ok_42". A failed download or no active challenge gives "downloadError".
                        val activeChallenge = Helper.getActiveChallenge(Helper.getUserData(context)!!.id, context)

                        // values : ok_<challengeGroupId> or downloadError
                        serverResponse = if (downloadSuccess && activeChallenge != null) {
                            "ok_${challengeGroup.id}"
                        } else {
                            "downloadError"
                        }

                    } catch (e: Exception) {

                    }

                }
            } catch (e: IOException) {
                // The server could not be reached: the same status as no connection.
                serverResponse = "noConnection"
            }

        }

        // update the UI thread
        task.uiThread {

            if(showLoader){
                loaderDialog.element?.dismiss()
                // Clearing the shared Ref lets the caller see that no dialog is showing any more.
                loaderDialog.element = null
            }

            callback(serverResponse!!)
        }

    }

}
