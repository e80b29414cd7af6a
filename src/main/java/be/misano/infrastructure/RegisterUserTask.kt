/*
 * Registers a new mobile user with the web service on an Anko background thread and reports a
 * status string on the UI thread. invoke first replaces the user's plain password with a salted
 * double SHA-512 hash, also publishing that hash through the shared hashedPassWord ref, then posts
 * the user, the login method and the platform as a form body. A valid JSON reply is saved as the
 * stored user data, which is cleared again unless the login method is fb or google. As in the
 * other tasks, the loader dialog is dismissed before the callback.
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
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

@Suppress("ConstantConditionIf", "ClassName")
internal class RegisterUserTask(
        private val hashedPassWord: Ref.ObjectRef<String?>,
        private val user: MobileUser,
        private val context: Context,
        private val loginMethod: String,
        private val showLoader: Boolean,
        private val loaderDialog: Ref.ObjectRef<Dialog?>,
        private val callback: (String) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>): Unit = with(task) {
        TimeUnit.SECONDS.sleep(3)
        // The password is hashed, lower-cased, prefixed with a fixed string and hashed again;
        // Locale.ROOT keeps the hex text independent of the device locale. Because user.password
        // is overwritten, running the task twice on the same user hashes an already hashed value.
        hashedPassWord.element = Helper.getSHA512("wk2020+" + Helper.getSHA512(user.password).lowercase(Locale.ROOT)).lowercase(Locale.ROOT)
        user.password = hashedPassWord.element!!
        // Possible outcomes are noConnection, the invalid-request code, AccountCreated, noResult
        // for other statuses, or the raw response text when a 200 reply is not usable user JSON.
        var result = "noResult"
        if (!Helper.isOnline(context)) {
            result = "noConnection"
        } else try {
            val url = URL("https://api.routes.example/" + Helper.getLanguage(context) + "/0/none/webservices/RegisterMobileUserVfWk")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            val writer = OutputStreamWriter(conn.outputStream)
            // Same form encoding as the refresh request: each name and value encoded on its own
            // and joined with = and &.
            writer.write(URLEncoder.encode("udata", "UTF-8") + "=" + URLEncoder.encode(Gson().toJson(user), "UTF-8") + "&"
                    + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&"
                    + URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode(loginMethod, "UTF-8") + "&"
                    + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("wk", "UTF-8"))
            writer.flush()
            val code = conn.responseCode
            if (code == 400) {
                result = ResultCode.INVALID_REQUEST
            } else if (code == 200) {
                val rd = BufferedReader(InputStreamReader(conn.inputStream))
                val json = StringBuilder()
                var line: String? = rd.readLine()
                while (line != null) {
                    json.append(line)
                    line = rd.readLine()
                }
                rd.close()
                result = json.toString()
                var userData: MobileUser?
                if (Helper.isJSONValid(result)) {
                    try {
                        // Parsing into MobileUser checks that the reply has that shape; a parse
                        // failure jumps to the catch below and skips saving.
                        userData = Gson().fromJson(result, MobileUser::class.java)
                        Helper.saveUserData(context, result)
                        // The user is read back from storage, so the account counts as created
                        // only if Helper can load what was just saved.
                        userData = Helper.getUserData(context)
                        if (userData != null) {

                            // only users logged in through facebook or google stay logged in
                            if (loginMethod != "fb" && loginMethod != "google") {
                                Helper.resetUserData(context)
                            }
                            result = "AccountCreated"
                        } else {
                            result = ResultCode.INVALID_REQUEST
                        }
                    } catch (e: Exception) { // unparseable user data is ignored
                    }
                }
            }
        } catch (e: IOException) {
            // a network error or timeout is told as no connection
            result = "noConnection"
        }

        // The loader is dismissed and cleared on the UI thread before the callback receives the
        // outcome.
        uiThread {
            if (showLoader) {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }
            callback(result)
        }
    }

}
