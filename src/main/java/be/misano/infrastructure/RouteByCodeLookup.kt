/*
 * Looks up a route by its code on the getRouteByCodeVfWk service in a background task. It passes a
 * LocalSavedRoute, or null, to a callback on the UI thread. The reply is read in one of three
 * ways: the literal no_route, a JSON route that is filled into a LocalSavedRoute and inserted into
 * the SavedRoutes database, or a dash-separated node list kept as text. Codes shorter than six
 * characters are rejected without a request. The route's node_coords field carries the outcome as
 * a marker. The loader dialog is dismissed before the callback on both the normal and the
 * exception path.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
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

class RouteByCodeLookup(private val context : Context, private val routeCode : String, private val nameRoute : String, private val showLoader : Boolean, private val loaderDialog : Ref.ObjectRef<Dialog?>, private val callback: (LocalSavedRoute?) -> Unit)
    :Function1<AnkoAsyncContext<AsyncTasks.Companion>, Unit> {

    override fun invoke(asyncContext: AnkoAsyncContext<AsyncTasks.Companion>) {

        try {
            TimeUnit.SECONDS.sleep(1)

            // Stays null when offline or when the status is not 200, so the callback then receives
            // null.
            var resultRoute : LocalSavedRoute? = null

            if (Helper.isOnline(context)) {

                // Example: the code "AB12" has length 4, so no request is made and the route comes
                // back marked notGood.
                if(routeCode.length < 6){
                    resultRoute = LocalSavedRoute()
                    resultRoute.node_coords = "notGood"

                }else {

                    val url = URL("https://" + "service.example" + "/" + Helper.getLanguage(context) + "/0" + "/" + "none" + "/webservices/" + "getRouteByCodeVfWk")

                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    val writer : OutputStreamWriter = OutputStreamWriter(conn.outputStream)
                    // Sends the security key, the route code and the fixed platform "wk" as a
                    // form-encoded POST body.
                    val data =
                        URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&" +
                                URLEncoder.encode("routecode", "UTF-8") + "=" + URLEncoder.encode(
                            routeCode,
                            "UTF-8"
                        ) + "&" +
                                URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode(
                            "wk",
                            "UTF-8"
                        )

                    writer.write(data)
                    writer.flush()

                    val status = conn.responseCode

                    if (status == 200) {

                        val bufferReader =
                            BufferedReader(InputStreamReader(conn.inputStream))
                        val builder = java.lang.StringBuilder()

                        var line = bufferReader.readLine()
                        while (line != null) {
                            builder.append(line)
                            line = bufferReader.readLine()
                        }
                        bufferReader.close()

                        val body = builder.toString()

                        if(body == "no_route"){
                            resultRoute = LocalSavedRoute()
                            resultRoute.node_coords = "no_route"

                        }else{
                            try {
                                // For an empty body Gson yields null, which is handled just below
                                // as no_route. Malformed text throws JsonSyntaxException and goes
                                // to the node-list branch.
                                val route = Gson().fromJson(
                                    builder.toString(),
                                    QrRouteFreePlanner::class.java
                                )

                                if(route == null){
                                    resultRoute = LocalSavedRoute()
                                    resultRoute.node_coords = "no_route"
                                }else {
                                    resultRoute = LocalSavedRoute()
                                    resultRoute.name = nameRoute
                                    // fetchcode keeps the full coordinate list, re-serialized as
                                    // JSON. Only the first point sets latitude and longitude.
                                    resultRoute.fetchcode = Gson().toJson(route.coordinates)
                                    resultRoute.distance = route.distance
                                    resultRoute.added = Date()
                                    // The first coordinate pair gives the start: its first element
                                    // is latitude, its last longitude. An empty coordinates list
                                    // throws here and lands in the outer catch.
                                    resultRoute.latitude = route.coordinates.first().first()
                                    resultRoute.longitude = route.coordinates.first().last()
                                    // A missing user makes the !! throw, which is caught by the
                                    // outer catch, not the JSON one below.
                                    resultRoute.userid = Helper.getUserData(context)!!.id
                                    // Example: user id 42 gives "42.wk." followed by the six
                                    // characters from Helper.getRandomString, a dot, and the
                                    // current time in milliseconds.
                                    resultRoute.controlcode =
                                        resultRoute.userid.toString() + ".wk." + Helper.getRandomString(
                                            6
                                        ) + "." + Date().time.toString()
                                    resultRoute.timestampDate = Date()
                                    resultRoute.node_coords = "freeroute"
                                    resultRoute.routesource = 1
                                    resultRoute.offlineAvailable = false

                                    // The route is stored in the SavedRoutes database, and the
                                    // helper is closed right after the insert.
                                    val dbHelper = DbHelper(context, "SavedRoutes")
                                    dbHelper.openOrCreateDb()

                                    val insertResult = dbHelper.insertSavedRoute(resultRoute)
                                    dbHelper.close()

                                    // A positive insert result becomes the route id. Zero or a
                                    // negative value makes the callback receive null instead of an
                                    // unsaved route.
                                    if (insertResult > 0) {

                                        resultRoute.id = insertResult.toInt()

                                    } else {
                                        resultRoute = null
                                    }
                                }
                            } catch (e: JsonSyntaxException) {
                                // not a JSON route: the response may be a dash-separated list of nodes
                                val nodeIds = body.split("-")
                                // Example: "12-34-56" splits into three parts and is kept whole in
                                // fetchcode, marked nodes. A body with no dash gives one part and
                                // is marked no_route.
                                if (nodeIds.size < 2) {
                                    resultRoute = LocalSavedRoute()
                                    resultRoute.node_coords = "no_route"
                                } else {
                                    resultRoute = LocalSavedRoute()
                                    resultRoute.node_coords = "nodes"
                                    resultRoute.fetchcode = body
                                }
                            }
                        }
                    }
                }
            }
            // Reached on every path that did not throw, including offline and non-200 replies.
            asyncContext.uiThread {

                if(showLoader){loaderDialog?.element?.dismiss();loaderDialog?.element = null}

                // close the loader and hand the route to the caller
                this.callback(resultRoute)
            }

        } catch (e: Exception) {

            // Any exception here, whether from the sleep, the network, an empty coordinate list, a
            // missing user or the database calls, ends with the loader closed and a null route.
            asyncContext.uiThread {
                if(showLoader){loaderDialog?.element?.dismiss();loaderDialog?.element = null}
                callback(null)}
        }
    }
}
