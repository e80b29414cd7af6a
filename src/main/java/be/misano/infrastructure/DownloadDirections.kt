/*
 * Builds a list of route coordinates from either JSON coordinate pairs or a dash-separated list of
 * node ids, posts them as JSON to a directions web service and hands the returned instructions to
 * a callback. The class runs as an Anko background task. invoke does the parsing, database reading
 * and HTTP call off the UI thread and writes the outcome into the directions reference. It then
 * moves to the UI thread to dismiss the loader dialog and call the callback with that same value.
 * Node and track lists are cached in NodesAndTracks and loaded from the local network database
 * only when that cache is empty.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import be.misano.singletons.NodesAndTracks
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * directions and loaderDialog are Ref holders passed in by the caller, so the stored result and
 * the cleared dialog are visible through them after the run.
 */
internal class DownloadDirections(private val routeData: String,
                                  private val context: Context,
                                  private val directions: Ref.ObjectRef<String?>,
                                  private val loaderDialog: Ref.ObjectRef<Dialog?>,
                                  private val callback: (String?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        // Waits two seconds before any work, so the callback comes at least that late.
        TimeUnit.SECONDS.sleep(2)

        try {
            var routePoints = ArrayList<GeoCoordinateApp>()

            // A string containing "]]" is taken as a JSON list of coordinate lists, such as
            // [[51.0,4.3],[51.1,4.4]]; anything else is read as node ids.
            if (routeData.contains("]]")) {
                val listType = object : TypeToken<MutableList<MutableList<Number>>>() {}.type
                val result: MutableList<MutableList<Number>>? = Gson().fromJson<MutableList<MutableList<Number>>>(routeData, listType)

                result!!.forEach {
                    val pt = GeoCoordinateApp()
                    pt.elevation = 0.0
                    // Only the first and last numbers of each inner list are read, as latitude and
                    // longitude, and elevation is set to 0.
                    pt.latitude = it.first().toDouble()
                    pt.longitude = it.last().toDouble()

                    routePoints.add(pt)
                }
            } else {
                // give nodeids, calculate track coords
                var data: NetworkData? = null

                // Cached lists are reused only when both are set; otherwise they are read from the
                // versioned database file and stored in NodesAndTracks, so later runs skip the
                // database.
                if (NodesAndTracks.nodes != null && NodesAndTracks.tracks != null) {
                    data = NetworkData()
                    data!!.nodes = NodesAndTracks.nodes
                    data!!.tracks = NodesAndTracks.tracks
                } else {
                    // With no current database version the !! throws here, before the file check,
                    // and the outer catch leaves directions null.
                    val conn = DbHelper(context, Helper.getCurrentDbVersion(context)!!)

                    // If the file is absent, data stays null and the data!! below throws, so no
                    // request is sent and directions is null.
                    if (Helper.getCurrentDbVersion(context) != null && File(conn.dbPath + Helper.getCurrentDbVersion(context) + ".db").exists()) {
                        conn.openOrCreateDb()

                        NodesAndTracks.nodes = conn.allNodes
                        NodesAndTracks.tracks = conn.allTracks

                        data = NetworkData()
                        data!!.nodes = NodesAndTracks.nodes
                        data!!.tracks = NodesAndTracks.tracks

                        conn.close()
                    }
                }

                val routePlannerNodes = ArrayList<Int>()
                // Ids are split on "-", so "12-34-56" gives [12, 34, 56]; a non-numeric id throws
                // NumberFormatException, which the outer catch handles.
                for (nodeID in routeData!!.split("-").toTypedArray()) routePlannerNodes.add(nodeID.toInt())

                // The path comes back as segments whose track coordinates are walked in order
                // below.
                val plannedPath = Helper.convertNodeIdsToPath(routePlannerNodes, data!!.nodes!!, data!!.tracks!!, context)

                // When no path is found, routePoints stays empty and an empty JSON list is still
                // posted.
                if (plannedPath != null) {
                    data!!.segments = plannedPath
                    val coordinatesWithDistance = ArrayList<NavigationCoordinate>()
                    val trackCoordinates = ArrayList<NavigationCoordinate>()

                    var totalDistance = 0.0

                    for (segment in data!!.segments!!) {
                        for (coord in segment.track) {
                            if (coordinatesWithDistance.size > 0) {
                                // A point is kept when its latitude or its longitude differs from the
                                // last kept point, so only a repeat of that point is dropped.
                                if (coord.latitude != coordinatesWithDistance.last().latitude || coord.longitude != coordinatesWithDistance.last().longitude) {
                                    // totalDistance is the running sum over kept points; points
                                    // 100 m and then 250 m apart store 100 with the second
                                    // coordinate and 350 with the third.
                                    totalDistance += GeoCalculations.calculateDistance(coordinatesWithDistance.last().latitude, coordinatesWithDistance.last().longitude,
                                            coord.latitude, coord.longitude)

                                    coordinatesWithDistance.add(NavigationCoordinate(coord.latitude, coord.longitude, totalDistance))

                                    val pt = GeoCoordinateApp()
                                    pt.elevation = 0.0
                                    pt.latitude = coord.latitude
                                    pt.longitude = coord.longitude

                                    routePoints.add(pt)
                                }
                            } else {
                                // The first coordinate of the first segment starts the list at
                                // distance 0.
                                coordinatesWithDistance.add(NavigationCoordinate(coord.latitude, coord.longitude, totalDistance))

                                val pt = GeoCoordinateApp()
                                pt.elevation = 0.0
                                pt.latitude = coord.latitude
                                pt.longitude = coord.longitude

                                routePoints.add(pt)
                            }
                        }
                    }

                    // Only routePoints is used after this, so the distance list is discarded.
                    coordinatesWithDistance.clear()
                }
            }

            // The points go as one form field holding their JSON; Fuel's timeout and timeoutRead
            // take milliseconds, giving 30 s to connect and 60 s to read.
            val (request, response, result) = "https://tools.routeservice.example/webservices/getdirections.ashx".httpPost(listOf("routepoints" to Gson().toJson(routePoints)))
                    .timeout(30000)
                    .timeoutRead(60000)
                    .responseString()

            // fold runs the first lambda with the body on success and the second on a failed
            // request, and each path sets directions.
            result.fold({
                // success
                if (Helper.isJSONValid(it)) {

                    // A body that parses to null or to an empty list counts as no directions.
                    val listType = OnlineNavSegmentsTypeToken().type
                    val result: List<OnlineNavSegment>? = Gson().fromJson<List<OnlineNavSegment>>(it, listType)

                    if (result == null) {
                        directions.element = null
                    } else {
                        if (result.size < 1) {
                            directions.element = null
                        } else {
                            // The parsed instructions are serialized again, so the callback receives them
                            // as JSON.
                            directions.element = Gson().toJson(result)
                        }
                    }
                } else {
                    directions.element = null
                }
            }, {
                // error
                directions.element = null
            })
        } catch (e: Exception) {
            // A route that cannot be read, or no network database to build its points from,
            // also leaves directions null.
            directions.element = null
        }

        // The dialog is dismissed before the callback, which gets the value just stored in
        // directions, null on each failure path.
        task.uiThread {
            if (loaderDialog.element != null) {
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }

            callback(directions.element)
        }
    }
}
