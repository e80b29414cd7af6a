/*
 * Builds the NetworkData a navigation screen needs, on a background Anko async context, and hands
 * it to a callback on the UI thread. Nodes and tracks come from the NodesAndTracks singleton when
 * it is filled; otherwise they are read from the current versioned database and cached there.
 * Track handles are read from that database, and completed ones from "SavedRoutes". Optional
 * instruction JSON is parsed, and routeString becomes a NavigationObject, built either from raw
 * coordinates or from dash-separated node ids. Success and failure both dismiss the shared loader
 * dialog before calling back, and any exception yields a null callback.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context

import be.misano.singletons.NodesAndTracks

import com.google.gson.Gson

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Used as the function passed to an Anko async call. The dialog is held in a Ref.ObjectRef, so
 * clearing it here also clears it for the caller that shares the same ref.
 */
internal class NavigationDataLoader(private val context: Context,
                                    private val instructions: String?,
                                    private val routeString: String?,
                                    private val showLoader: Boolean,
                                    private val loaderDialog: Ref.ObjectRef<Dialog?>,
                                    private val callback: (NetworkData?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<AsyncTasks.Companion>) {
        // Sleeps for a fixed one second on the background thread before any work starts.
        TimeUnit.SECONDS.sleep(1)
        try {
            var networkData: NetworkData? = null
            // This is the cached path. When both singleton lists are set, only the track handles
            // are read from the databases.
            if (NodesAndTracks.nodes != null && NodesAndTracks.tracks != null) {
                networkData = NetworkData()
                networkData.nodes = NodesAndTracks.nodes
                networkData.tracks = NodesAndTracks.tracks
                val db = DbHelper(context, Helper.getCurrentDbVersion(context)!!)
                db.openOrCreateDb()
                networkData.trackHandles = db.allTrackHandles
                db.close()
                val savedRoutesDb = DbHelper(context, "SavedRoutes")
                savedRoutesDb.openOrCreateDb()
                // If the user data is null, the !! throws and the catch block reports null.
                networkData.completedTrackHandles = savedRoutesDb.getAllCompletedTrackHandles(false, Helper.getUserData(context)!!.id)
                savedRoutesDb.close()
            } else {
                var db = DbHelper(context, Helper.getCurrentDbVersion(context)!!)
                // This branch runs only when the versioned .db file already exists. Otherwise
                // networkData stays null, the ?. assignments below do nothing, and the route
                // branches throw on !!, which ends in callback(null).
                if (Helper.getCurrentDbVersion(context) != null && File(db.dbPath + Helper.getCurrentDbVersion(context) + ".db").exists()) {
                    db.openOrCreateDb()
                    // Filling the singleton here makes later runs take the cached path above.
                    NodesAndTracks.nodes = db.allNodes
                    NodesAndTracks.tracks = db.allTracks
                    networkData = NetworkData()
                    networkData.nodes = NodesAndTracks.nodes
                    networkData.tracks = NodesAndTracks.tracks
                    networkData.trackHandles = db.allTrackHandles
                    db.close()
                    db = DbHelper(context, "SavedRoutes")
                    db.openOrCreateDb()
                    networkData.completedTrackHandles = db.getAllCompletedTrackHandles(false, Helper.getUserData(context)!!.id)
                    db.close()
                }
            }
            if (instructions != null) {
                networkData?.navigationInstructions = Gson().fromJson(instructions, OnlineNavSegmentsTypeToken().type)
            }
            if (routeString != null) {
                // A nested array such as "[[a,b],[c,d]]" contains "]]" and is treated as a raw
                // track. Anything else, such as "12-34-56", is treated as node ids.
                if (routeString.contains("]]")) {
                    networkData?.routeType = "track"
                    val nodesPathCoordinatesTrack = Gson().fromJson<MutableList<MutableList<Double>>>(routeString, NetworkCoordinatesTrackRawType().type)
                    networkData?.segments = Helper.convertRawTrackToPath(nodesPathCoordinatesTrack, context)
                    // Two distances are kept. cumulatedDistanceCurrent runs along the whole path,
                    // and cumulatedDistanceCurrentTemp restarts at 0 in each segment.
                    var cumulatedDistanceCurrent: Double = 0.0
                    var coordinatesOfPath = ArrayList<NavigationCoordinate>()
                    var segmentsOfPath = ArrayList<NavigationSegment>()
                    for (segment in networkData!!.segments!!) {
                        // Coordinates
                        var cumulatedDistanceCurrentTemp = 0.0
                        var coordinatesOfSegment = ArrayList<NavigationCoordinate>()
                        for (coordinate in segment.track) {
                            if (coordinatesOfSegment.count() > 0) {
                                // For example, segment points A, B and C with gaps of 100 and 50
                                // get the per-segment distances 0, 100 and 150.
                                cumulatedDistanceCurrentTemp += GeoCalculations.calculateDistance(coordinatesOfSegment.last().latitude, coordinatesOfSegment.last().longitude, coordinate.latitude, coordinate.longitude)
                            }
                            coordinatesOfSegment.add(NavigationCoordinate(coordinate.latitude, coordinate.longitude, cumulatedDistanceCurrentTemp))
                            // Path distance runs across all segments, and a point is added only
                            // when its latitude or its longitude differs from the last added path
                            // point.
                            if (coordinatesOfPath.count() > 0) {
                                // A shared boundary point is not added twice. If segment 1 ends at
                                // P with path distance 150 and segment 2 starts at P, P is
                                // skipped, so a next point Q 40 away gets 190.
                                if (coordinate.latitude != coordinatesOfPath.last().latitude ||
                                        coordinate.longitude != coordinatesOfPath.last().longitude) {
                                    cumulatedDistanceCurrent += GeoCalculations.calculateDistance(coordinatesOfPath.last().latitude, coordinatesOfPath.last().longitude, coordinate.latitude, coordinate.longitude)
                                    coordinatesOfPath.add(NavigationCoordinate(coordinate.latitude,
                                            coordinate.longitude,
                                            cumulatedDistanceCurrent))
                                }
                            } else {
                                coordinatesOfPath.add(NavigationCoordinate(coordinate.latitude, coordinate.longitude, cumulatedDistanceCurrent))
                            }
                        }
                        // Segments
                        val startNode = NavigationNode(0, "SP", "BE", segment.track.first().latitude, segment.track.first().longitude, 0)
                        val endNode = NavigationNode(0, "EP", "BE", segment.track.last().latitude, segment.track.last().longitude, 0)
                        // The last argument is the segment's index, taken from the list size
                        // before the add, so the values run 0, 1, 2 and so on.
                        segmentsOfPath.add(NavigationSegment(coordinatesOfSegment,
                                startNode,
                                endNode,
                                segment.distance,
                                segmentsOfPath.count()))
                    }
                    // The route string is kept, together with the full path points and segments.
                    // The two extra lists start empty and the last field is null.
                    networkData?.navigationObject = NavigationObject(0,
                            0,
                            routeString,
                            coordinatesOfPath,
                            segmentsOfPath,
                            ArrayList(),
                            ArrayList(),
                            null)
                } else {
                    // toInt throws on any part that is not a number, such as the empty part in
                    // "12--34". The catch then reports null.
                    val split = routeString.split("-")
                    var nodeIds = ArrayList<Int>()
                    for (s in split) {
                        nodeIds.add(s.toInt())
                    }
                    // When the conversion returns null, no navigationObject or trackHandlesForMap
                    // is set, but networkData is still delivered.
                    val networkPath = Helper.convertNodeIdsToPath(nodeIds, networkData!!.nodes!!, networkData.tracks!!, context)
                    if (networkPath != null) {
                        networkData.trackHandlesForMap = ArrayList()
                        for (s in Helper.trackIdsSegments(networkPath)) {
                            // Each track id from the path must have a matching handle, or first()
                            // throws. filter returns the same objects it finds, so the list holds
                            // the handles from trackHandles itself.
                            networkData.trackHandlesForMap!!.add(networkData.trackHandles!!.filter { trackHandle -> trackHandle.trackid == s.toInt() }.first())
                        }
                        for ((index, trackHandle) in networkData.trackHandlesForMap!!.withIndex()) {
                            // For a track found among the completed handles, the dates come from
                            // the first match and visited is set to 1. Because the entries are
                            // shared objects, these writes also show in trackHandles.
                            if (networkData.completedTrackHandles!!.any { it.trackid == trackHandle.trackid }) {
                                for (completedTrackHandle in networkData.completedTrackHandles!!) {
                                    if (completedTrackHandle.trackid == trackHandle.trackid) {
                                        networkData.trackHandlesForMap!![index].date_in_milliseconds = completedTrackHandle.date_in_milliseconds
                                        networkData.trackHandlesForMap!![index].dateVisited = completedTrackHandle.dateVisited
                                        break
                                    }
                                }
                                networkData.trackHandlesForMap!![index].visited = 1
                            }
                        }
                        networkData.segments = networkPath
                        var cumulatedDistanceCurrent = 0.0
                        var cumulatedDistanceCurrentTemp: Double
                        var coordinatesOfPath = ArrayList<NavigationCoordinate>()
                        var segmentsOfPath = ArrayList<NavigationSegment>()
                        for (segment in networkData.segments!!) {
                            // Coordinates
                            cumulatedDistanceCurrentTemp = 0.0
                            val coordinatesOfSegment = ArrayList<NavigationCoordinate>()
                            for (coordinate in segment.track) {
                                if (coordinatesOfSegment.count() > 0) {
                                    cumulatedDistanceCurrentTemp += GeoCalculations.calculateDistance(coordinatesOfSegment.last().latitude, coordinatesOfSegment.last().longitude, coordinate.latitude, coordinate.longitude)
                                }
                                coordinatesOfSegment.add(NavigationCoordinate(coordinate.latitude, coordinate.longitude, cumulatedDistanceCurrentTemp))
                                if (coordinatesOfPath.count() > 0) {
                                    if (coordinate.latitude != coordinatesOfPath.last().latitude ||
                                        coordinate.longitude != coordinatesOfPath.last().longitude) {
                                        cumulatedDistanceCurrent += GeoCalculations.calculateDistance(coordinatesOfPath.last().latitude, coordinatesOfPath.last().longitude, coordinate.latitude, coordinate.longitude)
                                        coordinatesOfPath.add(NavigationCoordinate(coordinate.latitude,
                                                coordinate.longitude,
                                                cumulatedDistanceCurrent))
                                    }
                                } else {
                                    coordinatesOfPath.add(NavigationCoordinate(coordinate.latitude, coordinate.longitude, cumulatedDistanceCurrent))
                                }
                            }
                            // Segments
                            val first = segment.nodes.first()
                            val last = segment.nodes.last()
                            // The node's two geometry values are passed in the same positions that
                            // the raw branch uses for latitude and longitude. label and region
                            // must be non-null, or !! throws.
                            val startNode = NavigationNode(first.properties.id,
                                    first.properties.label!!,
                                    first.properties.region!!,
                                    first.geometry.coordinates.first(),
                                    first.geometry.coordinates.last(),
                                    first.properties.signed)
                            val endNode = NavigationNode(last.properties.id,
                                    last.properties.label!!,
                                    last.properties.region!!,
                                    last.geometry.coordinates.first(),
                                    last.geometry.coordinates.last(),
                                    last.properties.signed)
                            segmentsOfPath.add(NavigationSegment(coordinatesOfSegment,
                                    startNode,
                                    endNode,
                                    segment.distance,
                                    segmentsOfPath.count()))
                        }
                        networkData.navigationObject = NavigationObject(0,
                                0,
                                routeString,
                                coordinatesOfPath,
                                segmentsOfPath,
                                ArrayList(),
                                ArrayList(),
                                null)
                    }
                }
            }
            // Callers only receive results on the UI thread. The dialog is dismissed and the ref
            // is cleared only when showLoader was requested.
            asyncContext.uiThread {
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(networkData)
            }
        } catch(e: Exception) {
            // Any exception on the way ends here with the same dialog handling and a null result.
            // A missing database with no route also gives null, so the two cases look the same to
            // the callback.
            asyncContext.uiThread {
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(null)
            }
        }
    }
}
