/*
 * Redeems a voucher for a challenge group by uploading the user's completed local challenge items
 * and, when the server returns a group, downloading and unpacking it. invoke first reads the
 * stored group from the SavedRoutes database and closes it before any network call. It then builds
 * one ChallengeSession for each challenge that has completed items. Those sessions are posted with
 * the voucher code and user id to endPoint, and the reply is turned into a status string. On the
 * UI thread it closes the loader when showLoader is set and passes that status to callback.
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

class DownloadChallengeTask(private val context: Context,
                            private val endPoint: String,
                            private val voucherCode: String,
                            private val showLoader: Boolean,
                            private val loaderDialog: Ref.ObjectRef<Dialog?>,
                            private  val callback: (String) -> Unit): (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit
{
    override fun invoke(asyncContext: AnkoAsyncContext<AsyncTasks.Companion>)
    {
        // The three-second wait runs on every path, including when the device is offline.
        TimeUnit.SECONDS.sleep(3)
        var result = "noResult"
        if (!Helper.isOnline(context))
            result = "noConnection"
        else
        {
            // gather local results
            val challengeGroupCode = endPoint.split("/").last().toInt()
            // The group id comes from the last segment of endPoint, so a path ending in /42 looks
            // up group 42; that segment must be numeric and a stored user must exist for the !!
            // calls, and neither step is inside the try.
            val dbHelper = DbHelper(context, "SavedRoutes")
            dbHelper.openOrCreateDb()
            val currentUser: MobileUser = Helper.getUserData(context)!!
            val challengeGroup = dbHelper.getChallengeGroupById(challengeGroupCode, currentUser.id)
            dbHelper.close()
            // Stays empty when the group is not stored locally, so the server then receives an
            // empty JSON array.
            val sessions: MutableList<ChallengeSession> = mutableListOf()
            if (challengeGroup != null)
            challengeGroup.challenges!!.forEach { challenge ->
                    val session = ChallengeSession()
                    session.challengeId = challenge.id
                    session.userId = Helper.getUserData(context)?.id!!
                    // Session-level voucher, timing and score fields are sent as zero; the
                    // progress itself travels in the items.
                    session.voucherId = 0
                    session.completed = 0
                    session.items = mutableListOf()
                    session.started = 0
                    session.ended = 0
                    session.score = 0
                    session.total_seconds = 0
                    challenge.items!!.forEach { item ->
                        if(item.completed == 1)
                        {
                            val sessionItem = ChallengeSessionItem()
                            sessionItem.challengeItemId = item.id
                            sessionItem.pointsScored = item.pointsScored
                            sessionItem.challengeCompletedTimeStamp = item.challengeCompletedTimeStamp
                            sessionItem.secsToComplete = item.secsToComplete
                            sessionItem.completed = 1
                            session.items!!.add(sessionItem)
                        }
                    }
                    // A challenge with no completed items adds no session, so only actual progress
                    // is uploaded.
                    if(session.items!!.size > 0) sessions.add(session)
            }
            // -------------------
            // end gather local result
            // -------------------
            try
            {
                val url = URL(endPoint)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                val wr = OutputStreamWriter(conn.outputStream)
                // The fields are code, key, userid and challengeSessions, each name and value
                // URL-encoded on its own.
                val data = URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(voucherCode, "UTF-8") + "&" +
                        URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&" +
                        URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(Helper.getUserData(context)!!.id.toString(), "UTF-8") + "&" +
                        URLEncoder.encode("challengeSessions", "UTF-8") + "=" + URLEncoder.encode(Gson().toJson(sessions), "UTF-8")
                wr.write(data)
                wr.flush()
                val responseCode = conn.responseCode
                // Any code other than 200 or 400 leaves result at noResult.
                if (responseCode == 400)
                    result = ResultCode.INVALID_REQUEST
                else if (responseCode == 200)
                {
                    val inputStream = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = StringBuilder()
                    inputStream.forEachLine { line -> response.append(line) }
                    inputStream.close()
                    result = response.toString()
                    try
                    {
                        // The result is ok only when the download succeeds and an active challenge
                        // exists afterwards; otherwise it is downloadError. If the body does not
                        // parse into a group or any step here throws, result keeps the raw
                        // response text and the callback receives that text.
                        val group: ChallengeGroup = Gson().fromJson(result, ChallengeGroup::class.java)
                        val downloadSuccess = Helper.downloadAndUnzipChallengeGroup(context, group.id, group, Helper.getUserData(context)!!.id)
                        val activeChallenge = Helper.getActiveChallenge(Helper.getUserData(context)!!.id, context)
                        result = if(downloadSuccess && activeChallenge != null) "ok" else "downloadError"
                    }
                    catch (_: Exception)
                    { /* keep the raw response as result */ }
                }
            }
            catch (e: IOException)
            {
                // The server could not be reached: the same status as no connection.
                result = "noConnection"
            }
        }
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
