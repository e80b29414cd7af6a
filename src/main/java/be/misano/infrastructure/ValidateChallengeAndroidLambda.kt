/*
 * After a three-second pause, posts an Android purchase token and order id to the endpoint, parses
 * a 200 reply into a ChallengeGroup, downloads it and checks that an active challenge exists. The
 * outcome string goes to the callback on the UI thread. Before that, the shared loader dialog is
 * dismissed if showLoader is set. The dialog is held in a Ref.ObjectRef, so the dismissal and the
 * null reset are visible to whoever shares that holder.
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

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

 /**
  * Implements Function1 so an instance can be passed where a block over the async context is
  * expected.
  */
 class ValidateChallengeAndroidLambda (private val context: Context, private val endPoint:String, private val androidToken: String,
                                       private val androidOrderId:String, private val showLoader:Boolean,
                                       private val loaderDialog:Ref.ObjectRef<Dialog?>,
                                       private val callback: (result: String) -> Unit
) :
    Function1<AnkoAsyncContext<AsyncTasks.Companion>, Unit> {

    /**
     * Runs off the UI thread, which does all network and file work; only the dismissal and the
     * callback are posted back.
     */
    override fun invoke(asyncContext:AnkoAsyncContext<AsyncTasks.Companion>){
        //Wait before contacting the server
        TimeUnit.SECONDS.sleep(3)

        // Outcomes are noResult for replies other than 200 or 400, noConnection, INVALID_REQUEST,
        // ok or downloadError. If parsing or the download throws, the raw reply body is kept.
        var result = "noResult"
        if(!Helper.isOnline(context)){
            result = "noConnection"
        }else {
            val url = URL(endPoint)
            with(url.openConnection() as HttpURLConnection) {
                requestMethod = "POST" // optional default is GET

                doOutput = true

                val wr = OutputStreamWriter(outputStream)
                // Form-encoded body where code is fixed to new and appleOrderId to none;
                // getUserData must return a user or the !! throws.
                wr.write((URLEncoder.encode("code", "UTF-8")) + "=" + URLEncoder.encode("new", "UTF-8") + "&" +
                        URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&" +
                        URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(Helper.getUserData(context)!!.id.toString(), "UTF-8") + "&" +
                        URLEncoder.encode("androidToken", "UTF-8") + "=" + URLEncoder.encode(androidToken, "UTF-8") + "&" +
                        URLEncoder.encode("androidOrderId", "UTF-8") + "=" + URLEncoder.encode(androidOrderId, "UTF-8") + "&" +
                        URLEncoder.encode("appleOrderId", "UTF-8") + "=" + URLEncoder.encode("none", "UTF-8")
                )

                // Pushes the writer's buffered text to the stream before reading responseCode
                // completes the request.
                wr.flush()


                val code = responseCode
                if (code == 400) {
                    result = ResultCode.INVALID_REQUEST
                } else if(code == 200){
                    val reader = BufferedReader(InputStreamReader(this.inputStream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()

                    result = sb.toString()

                    //Start download challengeGroup and challenges
                    try{
                        // Gson fills ChallengeGroup from the body; its id and the current user's
                        // id drive the download.
                        val group = Gson().fromJson(result, ChallengeGroup::class.java)
                        val id = group.id
                        //Download the challenge group to the device
                        val downloaded = Helper.downloadAndUnzipChallengeGroup(context, id, group, Helper.getUserData(context)!!.id)

                        //Test if download is ok and an active challenge exists
                        val challenge = Helper.getActiveChallenge(Helper.getUserData(context)!!.id, context)
                        // Both checks must pass: a successful download without an active challenge
                        // still gives downloadError.
                        if(downloaded && challenge != null  ){
                            result = "ok"
                        }else{
                            result = "downloadError"
                        }

                    }catch (e:Exception){

                    }

                }
            }
        }
        // The dialog change and the callback are posted to the UI thread.
        asyncContext.uiThread {
            //Hide dialog
            if(showLoader) {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }
            // Called last, so the callback runs after the loader is already dismissed.
            this@ValidateChallengeAndroidLambda.callback(result)
        }
    }
}
