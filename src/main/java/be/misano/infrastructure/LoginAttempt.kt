/*
 * Performs a mobile login on a background task and reports the outcome as a string through a
 * callback on the UI thread. It normalizes the username and, for normal logins, hashes the
 * password into the shared hashedPassWord holder. It then checks connectivity, online database
 * availability and email format before sending the credentials to the LoginMobileUserVfWk service.
 * For a 200 reply, the body is stored as user data and the latest database is downloaded. The
 * reply text, together with whether that download succeeded, picks the result code. The loader
 * dialog is dismissed before the callback runs.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * hashedPassWord is a holder shared with the caller. After invoke it holds the exact password
 * value that was used, hashed or passed through, and the caller can read it afterwards.
 */
class LoginAttempt(private val username: String, private val passwordIsHashed: Boolean, private val loginMethod: String, private val hashedPassWord: Ref.ObjectRef<String?>, private val password: String, private val context: Context, private val showLoader : Boolean, private val loaderDialog : Ref.ObjectRef<Dialog?>,
    private val callback: (String) -> Unit
)
    :Function1<AnkoAsyncContext<AsyncTasks.Companion>, Unit> {

    override fun invoke(asyncContext: AnkoAsyncContext<AsyncTasks.Companion>) {

            // Pauses the background thread for two seconds before any work, so every result,
            // offline ones included, arrives at least that late.
            TimeUnit.SECONDS.sleep(2)

            val cleanUsername = username.trim().replace(" ","").lowercase(Locale.ROOT)
            val password = password

            // Only plain "normal" logins are hashed. The password's SHA-512 is lowercased,
            // prefixed with "wk2020+", hashed again and lowercased. Every other case passes
            // password through unchanged.
            if(!passwordIsHashed && loginMethod == "normal") {
                val passWordToUnwrap = Helper.getSHA512(password)
                hashedPassWord.element = Helper.getSHA512("wk2020+" + passWordToUnwrap.lowercase(
                    Locale.ROOT
                )).lowercase(Locale.ROOT)
            }else{
                hashedPassWord.element = password
            }

            // Stays "noResult" only when the request goes out but the status is neither 200 nor
            // 400, for example 401 or 500.
            var returnValue = "noResult"
            //check connection first
            if (!Helper.isOnline(context)) {
                // Offline, an unhashed password yields noConnection, while an already hashed one
                // yields loginOK without any server check.
                if (!passwordIsHashed) {
                    returnValue = "noConnection"
                } else {
                    returnValue = "loginOK"
                }
            } else try {
                //there is a connection
                val latestVerison = Helper.getLatestDbVersion()
                //check db availability
                if (latestVerison == "0") {
                    // A latest version of "0" is read as no online database. Any other version
                    // string is later passed to the database download.
                    returnValue = "noOnlineDatabaseFound"
                } else {
                    if (!Helper.isEmailValid(cleanUsername)) {
                        returnValue = "invalidMail"
                    } else {

                        val url = URL("https://" + "service.example" + "/" + Helper.getLanguage(context) + "/0" + "/" + "none" + "/webservices/" + "LoginMobileUserVfWk")

                        val conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "GET"
                        conn.doOutput = true

                        val wr = DataOutputStream(conn.outputStream)
                        // Four form fields are sent: the cleaned email, the value in
                        // hashedPassWord, the login method and the fixed platform "wk".
                        val data =
                            URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(
                                cleanUsername,
                                "UTF-8"
                            ) + "&" +
                                    URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(
                                hashedPassWord.element,
                                "UTF-8"
                            ) + "&" +
                                    URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode(
                                loginMethod,
                                "UTF-8"
                            ) + "&" +
                                    URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode(
                                "wk",
                                "UTF-8"
                            )
                        wr.writeBytes(data)
                        wr.flush()
                        wr.close()

                        // Reading responseCode completes the request and waits for the reply. An
                        // IOException from this call or from the writes above becomes
                        // noConnection.
                        val status = conn.responseCode
                        val msg = conn.responseMessage

                        /* * 200 OK
                 * 201 Created
                 * 400 Bad Request
                 * 401 Unauthorized
                 * 403 Forbidden
                 * 404 Not Found*/

                        if(status  == 400){
                            returnValue = ResultCode.INVALID_REQUEST

                        }else if(status  == 200){

                                    val bufferReader = BufferedReader(InputStreamReader(conn.inputStream))
                                    val builder = StringBuilder()

                                    var line = bufferReader.readLine()
                                    while (line != null) {
                                        builder.append(line)
                                        line = bufferReader.readLine()
                                    }
                                    bufferReader.close()

                                    val jsonRespone = builder.toString()

                                    returnValue = jsonRespone

                                    if(Helper.isJSONValid(jsonRespone)) {

                                        // The body is saved first and then read back, so a null
                                        // from getUserData right after means this reply produced
                                        // no stored user.
                                        Helper.saveUserData(context, jsonRespone)

                                        // Only normal logins stop here when no user is stored.
                                        // Other methods go on to the download even without user
                                        // data, because replies such as NoFbAccount are handled
                                        // below.
                                        if(Helper.getUserData(context) == null && loginMethod == "normal") {
                                            if(jsonRespone == "NotActivated"){
                                                returnValue = "notActivated"
                                            }else {
                                                returnValue = "noUserFound"
                                            }
                                        }else {
                                        // Downloads the latest database using the online version
                                        // and the locally stored one. Its Boolean result chooses
                                        // between the two blocks below.
                                        val result = Helper.downloadLatestDb(
                                            context,
                                            latestVerison,
                                            Helper.getCurrentDbVersion(context)
                                        )

                                        if (result) {
                                            // With the download done, a missing Facebook or Google
                                            // account maps to the register code, NotActivated
                                            // stays notActivated, and any other reply counts as
                                            // loginOK.
                                            if(jsonRespone == "NoFbAccount" || jsonRespone== "NoGoogleAccount"){
                                                returnValue = ResultCode.PASS_TO_REGISTER
                                            }else if(jsonRespone == "NotActivated"){
                                                returnValue = "notActivated"
                                            }else{
                                            returnValue = "loginOK"

                                            }
                                        } else {
                                            // When the download fails, only NoAccount and
                                            // NotActivated keep their own codes. Every other reply
                                            // becomes noOfflineDatabaseFound.
                                            if(jsonRespone == "NoAccount"){
                                                returnValue = "noUserFound"
                                            }else if(jsonRespone == "NotActivated"){
                                                returnValue = "notActivated"
                                            }else{
                                                returnValue =
                                                    "noOfflineDatabaseFound"
                                            }
                                        }
                                    }
                                }else{
                                    returnValue = "invalidJson"
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    // a network error or timeout is told as the missing connection it is
                    returnValue = "noConnection"
                }

            // Copied into a val so the UI-thread lambda captures a fixed result.
            val finalValue = returnValue

            asyncContext.uiThread {

                if(showLoader){loaderDialog?.element?.dismiss();loaderDialog?.element = null}

                // close the loader and hand the login result to the caller
                this.callback(finalValue)
            }
    }
}
