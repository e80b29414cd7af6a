/*
 * Builds a NetworkData bundle on a background Anko worker and hands it to a UI callback. Nodes and
 * tracks come from the NodesAndTracks cache, or else from the versioned database file, which then
 * refills that cache. For subscribers, track handles are marked with visit data from the
 * SavedRoutes database. An optional route string is read either as a JSON coordinate track, which
 * yields a NavigationObject with running distances, or as dash-separated node ids, which yield
 * segments. POI data is added last, then on the UI thread the loader is dismissed and the callback
 * gets the bundle, or null if any step threw.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context

import be.misano.singletons.NodesAndTracks

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Implemented as a function of the async context, so an instance can be passed wherever such a
 * block is expected; loaderDialog is a shared ref so the caller sees it cleared after dismissal.
 */
internal class NetworkDataWithSegmentsTask(
        private val context: Context, //route handling
        private val routeString: String?, //to show alert
        private var showLoader: Boolean, //to dismiss alert
        private var loaderDialog: Ref.ObjectRef<Dialog?>, //return
        private val callback: (data: NetworkData?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<AsyncTasks.Companion>) {
        //have to wait
        TimeUnit.SECONDS.sleep(1)
        try {
            //get db
            val helper = DbHelper(context, Helper.getCurrentDbVersion(context)!!)
            //prepare data
            val data = Ref.ObjectRef<NetworkData?>()
            data.element = null
            // With the cache filled, only track handles are read from the database, so nodes and
            // tracks are not reloaded.
            if (NodesAndTracks.nodes != null && NodesAndTracks.tracks != null) {
                data.element = NetworkData()
                data.element!!.nodes = NodesAndTracks.nodes
                data.element!!.tracks = NodesAndTracks.tracks
                helper.openOrCreateDb()
                data.element!!.trackHandles = helper.allTrackHandles
                helper.close()
            } else if (Helper.getCurrentDbVersion(context) != null && File(helper.dbPath + Helper.getCurrentDbVersion(context) + ".db").exists()) {
                // Runs only if a file named dbPath plus version plus ".db" exists. If neither
                // branch runs, data.element stays null.
                helper.openOrCreateDb()
                NodesAndTracks.nodes = helper.allNodes
                NodesAndTracks.tracks = helper.allTracks
                data.element = NetworkData()
                data.element!!.nodes = NodesAndTracks.nodes
                data.element!!.tracks = NodesAndTracks.tracks
                data.element!!.trackHandles = helper.allTrackHandles
                helper.close()
            }
            if (Helper.hasSubscription(context)) {
                val savedRoutesHelper = DbHelper(context, "SavedRoutes")
                savedRoutesHelper.openOrCreateDb()
                // Throws if no user id is stored; the catch then reports null.
                val visitedTrackHandles = savedRoutesHelper.getAllCompletedTrackHandles(false, Helper.getUserData(context)?.id!!)
                savedRoutesHelper.close()
                if (visitedTrackHandles != null) {
                    // If no network data was built, the !! throws here, so subscribers with
                    // completed handles get null.
                    for (trackHandle in data.element?.trackHandles!!) {
                        // contains only says a match exists; the inner loop finds that matching
                        // entry to copy its dateVisited and mode, and visited is set to 1 either
                        // way.
                        if (visitedTrackHandles.contains(trackHandle)) {
                            for (userTrackHandle in visitedTrackHandles) {
                                if (trackHandle == userTrackHandle) {
                                    trackHandle.dateVisited = userTrackHandle.dateVisited
                                    trackHandle.mode = userTrackHandle.mode
                                    break
                                }
                            }
                            trackHandle.visited = 1
                        }
                    }
                }
            }
            if (routeString != null) {
                // "]]" marks a nested JSON array such as [[50.85,4.35],[50.86,4.36]]; anything
                // else is read as node ids like "12-34-56".
                if (routeString.contains("]]")) {
                    data.element?.routeType = "track"
                    //we have a track
                    val trackRaw: List<List<Double>> = Gson().fromJson<MutableList<List<Double>>>(routeString, object : TypeToken<MutableList<List<Double>>>() {}.type)
                    data.element?.segments = Helper.convertRawTrackToPath(trackRaw, context)
                    val navigationCoordinates = ArrayList<NavigationCoordinate>()
                    val navigationSegments = ArrayList<NavigationSegment>()
                    var totalDistance = 0.0
                    var index = 0
                    for (segmentList in data.element?.segments!!) {
                        val localNavigationCoordinates = ArrayList<NavigationCoordinate>()
                        val nodeStart = NavigationNode(0, "SP", "BE", segmentList.track.first().latitude, segmentList.track.first().longitude, 0)
                        val nodeEnd = NavigationNode(0, "EP", "BE", segmentList.track.last().latitude, segmentList.track.last().longitude, 0)
                        var partialDistance = 0.0
                        // Two distances are kept: partialDistance restarts at 0 for each segment
                        // and goes into that segment's coordinates, while totalDistance runs
                        // across all segments in the merged list.
                        for (segmentCoordinate in segmentList.track) {
                            if (localNavigationCoordinates.count() > 0) {
                                partialDistance += GeoCalculations.calculateDistance(localNavigationCoordinates.last().latitude, localNavigationCoordinates.last().longitude, segmentCoordinate.latitude, segmentCoordinate.longitude)
                            }
                            localNavigationCoordinates.add(NavigationCoordinate(segmentCoordinate.latitude, segmentCoordinate.longitude, partialDistance))
                            if (navigationCoordinates.count() > 0) {
                                // A point equal to the last merged point is skipped, so if segment
                                // A ends at P and segment B starts at P, P appears once and
                                // totalDistance is unchanged.
                                if (segmentCoordinate.latitude != navigationCoordinates.last().latitude || segmentCoordinate.longitude != navigationCoordinates.last().longitude) {
                                    totalDistance += GeoCalculations.calculateDistance(navigationCoordinates.last().latitude, navigationCoordinates.last().longitude, segmentCoordinate.latitude, segmentCoordinate.longitude)
                                    navigationCoordinates.add(NavigationCoordinate(segmentCoordinate.latitude, segmentCoordinate.longitude, totalDistance))
                                }
                            } else {
                                navigationCoordinates.add(NavigationCoordinate(segmentCoordinate.latitude, segmentCoordinate.longitude, totalDistance))
                            }
                        }
                        // index records each segment's position in route order, starting at 0.
                        navigationSegments.add(NavigationSegment(localNavigationCoordinates, nodeStart, nodeEnd, segmentList.distance, index))
                        index += 1
                    }
                    data.element!!.navigationObject = NavigationObject(0L, 0L, routeString, navigationCoordinates, navigationSegments, ArrayList<Int>(), ArrayList<Int>(), null)
                } else {
                    data.element?.routeType = "nodes"
                    //we have nodes
                    val nodeIds = listOf<Int>().toMutableList()
                    val nodeIdsStringArray = routeString.split("-")
                    for (nodeIdString in nodeIdsStringArray) {
                        // toInt throws on any non-numeric part, e.g. the empty part in "12--34",
                        // which ends in the catch.
                        nodeIds.add(nodeIdString.toInt())
                    }
                    if (nodeIds.count() > 0) {
                        data.element?.segments = Helper.convertNodeIdsToPath(nodeIds, data.element!!.nodes!!, data.element!!.tracks!!, context)
                        // A null path becomes an exception so the caller gets null instead of a
                        // node route without segments.
                        if (data.element?.segments == null) {
                            throw Exception()
                        }
                    }
                }
            }
            //get route db
            val helperRoute = DbHelper(context, "SavedRoutes")
            helperRoute.openOrCreateDb()
            data.element?.poiTypes = helperRoute.getAllPoiTypes(Helper.getLanguage(context))
            data.element?.poi = helperRoute.getAllPoi(Helper.getLanguage(context))
            helperRoute.close()
            //callback to ui with data
            asyncContext.uiThread {
                //unlock ui and dismiss alert
                if (showLoader) {
                    // Clearing the ref after dismissal lets later code see that no loader is
                    // showing.
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                callback(data.element)
            }
        } catch (e: Exception) {
            asyncContext.uiThread {
                //callback to ui with error
                //unlock ui and dismiss alert
                if (showLoader) {
                    loaderDialog.element?.dismiss()
                    loaderDialog.element = null
                }
                // Every failure reaches the callback as null, with the loader dismissed first, the
                // same as on success.
                callback(null)
            }
        }
    }
}
