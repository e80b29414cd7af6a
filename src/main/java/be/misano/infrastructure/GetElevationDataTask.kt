/*
 * Runs in the background to ask a web service for an elevation profile of a route and passes the
 * resulting URL to a callback. It merges the track points of every segment into one list of
 * [latitude, longitude] pairs, dropping consecutive duplicates. It then POSTs that list as JSON,
 * together with the route's control code and distance, as form-encoded fields. A 200 reply body
 * becomes part of the returned URL. Being offline, any other status, or any exception gives null.
 * The result goes to the callback on the UI thread, after the optional loader dialog is dismissed.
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
import java.util.ArrayList

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class GetElevationDataTask(private val context:Context, private val segments:List<SegmentBetweenNodes>, private val route:LocalSavedRoute, private val showLoader:Boolean, private val loaderDialog:Ref.ObjectRef<Dialog?>, private val callback:(String?) -> Unit): (AnkoAsyncContext<AsyncTasks.Companion>)->Unit {
    override fun invoke(asyncContext:AnkoAsyncContext<AsyncTasks.Companion>) {
        try{
            //zodat de loader ziet verschijnen

            java.util.concurrent.TimeUnit.SECONDS.sleep(1)
            // Stays null unless the service answers with status 200.
            var url:String? = null
            if(!Helper.isOnline(context)){
                url = null
            }
            else{
                // The language from Helper is placed in the path, so the request is
                // language-specific.
                val serviceUrl = URL("https://apps.trailservice.example/" + Helper.getLanguage(context) + "/0/none/webservices/generateElevationProfile")
                val connection = serviceUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true

                // i always equals coordinates.size, so coordinates[i - 1] is the last kept pair.
                // For example, tracks (1,1),(2,2) and (2,2),(3,3) become [[1,1],[2,2],[3,3]].
                var coordinates = ArrayList<MutableList<Double>>()
                var i=0
                for(segment in segments) {
                    for (j in 0 until segment.track.size){
                        if(coordinates.size>0) {
                            // A point is dropped when its latitude and its longitude equal those of
                            // the last kept point, so a node shared by two adjacent segments is
                            // sent once.
                            if (segment.track[j].latitude == coordinates[i - 1][0] && segment.track[j].longitude == coordinates[i - 1][1]) {
                                // skip points repeating the previous point
                            } else {
                                coordinates.add(ArrayList<Double>())
                                coordinates[i].add(segment.track[j].latitude)
                                coordinates[i].add(segment.track[j].longitude)
                                i++
                            }
                        }
                        else{
                            // The very first point has nothing to compare with, so it is always
                            // kept.
                            coordinates.add(ArrayList<Double>())
                            coordinates[i].add(segment.track[j].latitude)
                            coordinates[i].add(segment.track[j].longitude)
                            i++
                        }

                    }
                }
                val writer = OutputStreamWriter(
                        connection.outputStream
                )
                // Each field name and value is URL-encoded as UTF-8 and joined with & into a
                // key=value body. The user id value 2 is written as a literal. The coordinates are
                // sent as Gson's JSON for the nested lists.
                val postData = URLEncoder.encode("nodeMappUserId", "UTF-8") + "=" + 2 + "&" +
                        URLEncoder.encode("serializedCoordinates", "UTF-8") + "=" + URLEncoder.encode(
                        Gson().toJson(coordinates),"UTF-8") + "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&" +
                        URLEncoder.encode("routeKey", "UTF-8") + "=" + URLEncoder.encode(route.controlcode!!, "UTF-8")  + "&" +
                        URLEncoder.encode("distanceRoute", "UTF-8") + "=" + URLEncoder.encode(route.distance.toString(), "UTF-8")
                writer.write(postData
                )
                // Flushing pushes the buffered body into the connection before responseCode sends
                // the request and waits for the reply.
                writer.flush()
                val statusCode = connection.responseCode
                // A 400 gives null. Any status other than 200 also falls through with url still
                // null.
                if (statusCode == 400) {
                    url = null
                }
                else if (statusCode == 200) {
                    val inputStream = BufferedReader(
                            InputStreamReader(connection.inputStream)
                    )

                    val sb = StringBuilder()
                    var line:String? = null
                    // The lambda assigns line and returns it, so the loop stops at end of stream.
                    // Lines are appended without separators.
                    while ({ line = inputStream.readLine(); line }() != null) {
                        sb.append(line)

                    }
                    inputStream.close()
                    val responseGP = sb.toString()
                    // The trimmed-of-newlines response body becomes a path segment between the
                    // elevation endpoint and a fixed suffix.
                    url = "https://apps.trailservice.example/" + Helper.getLanguage(context) + "/0/none/webservices/elevation/" + responseGP + "/174a70"
                }
            }
            // The dialog and the callback are handled on the UI thread.
            asyncContext.uiThread { _ ->
                if(showLoader) {
                    loaderDialog.element?.dismiss()
                    // Clearing the shared holder lets the caller see that no loader is showing any
                    // more.
                    loaderDialog.element = null
                }
                callback.invoke(url)
            }
        } catch (e:Exception) {
            // Any failure, including a null controlcode, gives callback null on the UI thread.
            asyncContext.uiThread { _ ->
                if(showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback.invoke(null)
            }
        }
    }
}
