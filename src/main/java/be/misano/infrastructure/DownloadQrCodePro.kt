/*
 * Fetches a free-planned route from a web endpoint, stores it as a saved route in the local
 * SavedRoutes database and passes it to a callback. It runs as an Anko background task. invoke
 * posts a form with the API key and a user id of 0, parses the reply into coordinates and a
 * distance, fills a LocalSavedRoute and inserts it. The callback then gets the route on the UI
 * thread, or null when the device is offline, the request or parsing fails, or the insert does not
 * return a row id.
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
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DownloadQrCodePro(private val context: Context,
                               private val endPoint: String,
                               private val nameRoute: String,
                               private val showLoader: Boolean,
                               private val loaderDialog: Ref.ObjectRef<Dialog?>,
                               private val callback: (LocalSavedRoute?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        // A one-second pause comes before any work.
        TimeUnit.SECONDS.sleep(1)

        var localRoute: LocalSavedRoute? = null

        // When offline no request is made and localRoute stays null.
        if (Helper.isOnline(context)) {
            try {
                val url = URL(endPoint)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(URLEncoder.encode("key","UTF-8")+"="+ URLEncoder.encode(ResultCode.SECURITY_KEY,"UTF-8")+"&"+ //API key
                        URLEncoder.encode("userid","UTF-8")+"="+ URLEncoder.encode("0","UTF-8"))
                writer.flush()

                // A 400 reply, or any status other than 200, leaves localRoute null.
                if (conn.responseCode == 400) {
                    // invalid call
                } else if (conn.responseCode == 200) {
                    // OK
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))

                    val strBuilder = StringBuilder()
                    // Lines are joined without separators, which a JSON body does not need.
                    var line: String? = reader.readLine()

                    while (line != null) {
                        strBuilder.append(line)
                        line = reader.readLine()
                    }

                    reader.close()

                    try {
                        val result: QrRouteFreePlanner? = Gson().fromJson(strBuilder.toString(), QrRouteFreePlanner::class.java)

                        if (result == null) {
                            localRoute = null

                        } else {
                            localRoute = LocalSavedRoute()
                            localRoute.name = nameRoute
                            // fetchcode keeps the whole coordinate list as JSON.
                            localRoute.fetchcode = Gson().toJson(result.coordinates)

                            localRoute.distance = result.distance
                            localRoute.added = Date()
                            // The start point comes from the first and last values of the first
                            // coordinate; an empty coordinate list throws here, and the catch sets
                            // null.
                            localRoute.latitude = result.coordinates.first().first()
                            localRoute.longitude = result.coordinates.first().last()

                            // A missing user makes the !! throw, which also ends in null.
                            val userData = Helper.getUserData(context)!!

                            localRoute.userid = userData.id

                            // For user 7 this gives "7.wk." plus six random characters, a dot and
                            // the current time in milliseconds.
                            localRoute.controlcode = localRoute.userid.toString() + ".wk." + Helper.getRandomString(6) + "." + Date().time.toString()
                            localRoute.timestampDate = Date()
                            localRoute.node_coords = "freeroute"
                            localRoute.routesource = 1
                            localRoute.offlineAvailable = false

                            // The database is opened just for this single insert and closed right
                            // after it.
                            val dbHelper = DbHelper(context, "SavedRoutes")
                            dbHelper.openOrCreateDb()

                            // save on local device
                            val insertedId = dbHelper.insertSavedRoute(localRoute)

                            dbHelper.close()

                            // Only a positive row id counts as saved; otherwise the callback gets
                            // null even though the route parsed.
                            if (insertedId > 0) {
                                localRoute.id = insertedId.toInt()
                            } else {
                                localRoute = null
                            }
                        }

                    } catch(ex: Exception) {
                        localRoute = null
                    }
                }
            } catch (e: IOException) {
                // The server could not be reached: the callback gets null.
                localRoute = null
            }
        }

        // The dialog is dismissed only when showLoader is set; the callback then receives the
        // saved route or null.
        task.uiThread {
            if (showLoader) {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }

            callback(localRoute)
        }
    }
}
