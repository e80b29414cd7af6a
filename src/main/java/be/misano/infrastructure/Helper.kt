/*
 * Provides app-wide helpers on a static companion object: preference-backed settings and sync
 * timestamps, route geometry, downloads of challenge data and of the node database, and builders
 * for modal dialogs. Route building starts in convertNodeIdsToPath. It routes each consecutive
 * node pair with Routing.shortestPath, loads every hop's track from the current versioned database
 * through DbHelper, and hands the tracks to constructPathFromTracks, which orients and joins them
 * and attaches a direction arrow from getBearingTrack. The current database version sits in the
 * "lastdb" preferences and is written only after a downloaded file passes a node-count check.
 * Challenge activation caches the chosen group in the ActiveChallenge singleton. Each dialog
 * builder inflates a layout, fills in texts, wires listener objects that receive the dialog and
 * the caller's callback, then shows the dialog.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import be.misano.R
import be.misano.WebviewActivity
import be.misano.java.JavaHelper
import be.misano.singletons.ActiveChallenge

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.squareup.picasso.Picasso

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Carries no instance state: every member sits in the companion object, so callers reach them as
 * Helper.name without constructing a Helper.
 */
class Helper {
    companion object {
        //**********ADMOB CODES******************
        const val adMobSuggestedRoutes = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        /**
         * Ad unit identifier strings, one constant per named placement, kept as compile-time
         * constants next to the sync intervals below.
         */
        const val adMobSuggestedRoutesOverview = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        const val adMobSuggestedRouteDetails = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        const val adMobMyRoutes = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        const val adMobDetailsRoutes = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        const val adMobNodeList = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        /**
         * The sync intervals are in minutes, as their names state, so 60 here means one hour
         * between data syncs.
         */
        const val minsToWaitForDataSync = 60
        /**
         * The product evaluates to 2880 minutes at compile time.
         */
        const val minsToWaitForSuggestedRouteSync = 24 * 60 * 2 ///om de twee dagen checken of een updated voorgestelde routes file online staat
        /**
         * 3600 minutes is 60 hours, which is longer than the data interval above and shorter than
         * the suggested-route interval.
         */
        const val minsToWaitForPoiSync = 3600
        //*******************************

        fun getCurrentVolume(c: Context): Int {
            // Returns the media stream's volume as an index in that stream's own range, from 0 up
            // to the stream maximum, not as a percentage.
            val audioManager: AudioManager =
                c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }

        /**
         * Reads the same key in the default preferences that setUseVoiceNav writes, and yields
         * false when the key was never stored.
         */
        fun useVoiceNav(c: Context): Boolean {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(c)
            return sharedPref.getBoolean("useVoiceNav", false)
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk later, so an
         * immediate useVoiceNav call already sees the new value. Any exception from getting the
         * editor is swallowed and leaves the old value in place.
         */
        fun setUseVoiceNav(c: Context, useVoice: Boolean) {
            try {
                val preferences = PreferenceManager.getDefaultSharedPreferences(c)
                val editor = preferences.edit()
                editor.putBoolean("useVoiceNav", useVoice)
                editor.apply()
            } catch (ex: Exception) {
            }
        }

        /**
         * Defaults to true, so track registration stays on until the user turns it off in the
         * default preferences.
         */
        fun registerTracks(c: Context): Boolean {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(c)
            return sharedPref.getBoolean("registerTracks", true)
        }

        /**
         * Reads the alarmDev key from the default preferences and yields false when it was never
         * stored.
         */
        fun playAlarm(c: Context): Boolean {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(c)
            return sharedPref.getBoolean("alarmDev", false)
        }

        /**
         * Despite the verb in its name, this only reads the setBearing flag, defaulting to true.
         * Nothing here writes the setting.
         */
        fun setHeading(c: Context): Boolean {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(c)
            return sharedPref.getBoolean("setBearing", true)
        }

        /**
         * Returns true when any of the three platform end dates, compared as epoch milliseconds
         * with System.currentTimeMillis, is now or later. Example: an expired android date with a
         * website date one day ahead returns true from the third branch. A null context or missing
         * stored user data throws NullPointerException instead of returning false.
         */
        fun hasSubscription(c: Context?): Boolean {
            val userData = getUserData(c!!) ?: throw NullPointerException()
            val currentDate = System.currentTimeMillis()
            if (userData.androidSubscriptionEnddate >= currentDate) {
                return true
            } else if (userData.iosSubscriptionEnddate >= currentDate) {
                return true
            } else if (userData.websiteSubscriptionEnddate >= currentDate) {
                return true
            }
            return false
        }

        /**
         * Checks the three end dates in the same order as hasSubscription and formats the first
         * one not yet passed as dd/MM/yyyy in the default time zone. It returns an empty string
         * when none is current, and throws like hasSubscription when no user data is stored.
         */
        fun getAboExpiryDateString(context: Context): String {
            val userData = getUserData(context) ?: throw NullPointerException()
            val currentDate = System.currentTimeMillis()
            if (userData.androidSubscriptionEnddate >= currentDate) {
                return SimpleDateFormat("dd/MM/yyyy").format(Date(userData.androidSubscriptionEnddate))
            } else if (userData.iosSubscriptionEnddate >= currentDate) {
                return SimpleDateFormat("dd/MM/yyyy").format(Date(userData.iosSubscriptionEnddate))
            } else if (userData.websiteSubscriptionEnddate >= currentDate) {
                return SimpleDateFormat("dd/MM/yyyy").format(Date(userData.websiteSubscriptionEnddate))
            }
            return ""
        }

        /**
         * Wraps a raw coordinate list into a list holding exactly one segment. Only the first and
         * last element of each entry are read, as latitude and longitude, so every entry must end
         * with its longitude. Any exception, such as an empty inner list or a null result from
         * constructPathFromRawTrack, makes the whole call return null.
         */
        fun convertRawTrackToPath(rawPath: List<List<Double>>, context: Context): List<SegmentBetweenNodes>? {
            try {
                val pointList = ArrayList<LatLng>()
                val segment = SegmentBetweenNodes()
                for (item in rawPath) {
                    val latLng = LatLng().apply {
                        latitude = item.first()
                        longitude = item.last()
                    }
                    pointList.add(latLng)
                }
                segment.track = pointList
                segment.distance = getDistanceForTrack(segment.track)
                // inlineTracks come from constructPathFromRawTrack, which skips repeated
                // consecutive points and places an arrow after every 0.5 of accumulated distance.
                // segment.track keeps the points exactly as given.
                segment.inlineTracks =
                    constructPathFromRawTrack(pointList)?.inlineTracks
                        ?: throw NullPointerException()
                return ArrayList<SegmentBetweenNodes>().also { it.add(segment) }
            } catch (ex: Exception) {
                return null
            }
        }

        /**
         * Builds one segment per consecutive pair of node ids, so ids [3, 8, 5] give two segments,
         * 3→8 and 8→5. Zero or one id yields null because paths is never created. Any failure
         * makes the whole result null rather than a partial path: a pair whose route has fewer
         * than two nodes, a missing track, no stored database version, or any other exception.
         */
        fun convertNodeIdsToPath(
            nodeIds: List<Int>,
            nodes: List<Node>,
            tracks: List<Track>,
            context: Context,
        ): List<SegmentBetweenNodes>? {
            try {
                var paths: ArrayList<SegmentBetweenNodes>? = null
                for (i in nodeIds.indices) {
                    // Index 0 only supplies the start of the first pair, so work begins at the
                    // second id.
                    if (i > 0) {
                        val beginNodeId = nodeIds[i - 1]
                        val endNodeId = nodeIds[i]
                        val shortestPath = Routing.shortestPath(beginNodeId, endNodeId, nodes, tracks) ?: throw NullPointerException()
                        // A route of one node or none cannot form a segment, so the whole
                        // conversion is abandoned.
                        if (shortestPath.size > 1) {
                            val pathSegment = SegmentBetweenNodes()

                            for (node in shortestPath) {
                                pathSegment.nodes.add(node)
                            }

                            val trackIds = ArrayList<ArrayList<LatLng>>()

                            // The database name comes from the version stored in the "lastdb"
                            // preferences. When resetCurrentDb has cleared it, the
                            // NullPointerException lands in the catch below and the method returns
                            // null.
                            val currentDb = getCurrentDbVersion(context) ?: throw NullPointerException()
                            val dbHelper = DbHelper(context, currentDb)
                            dbHelper.openOrCreateDb()
                            // The track id is read from each node after the first, so a path of k
                            // nodes loads k-1 tracks in path order.
                            for (j in 1 until shortestPath.size) {
                                val track = dbHelper.getTrackForPath(shortestPath[j].properties.trackIdToParent)
                                        ?: run { dbHelper.close(); throw NullPointerException() }
                                trackIds.add(track)
                                // The same ids, in the same order and possibly repeated across
                                // segments, are later merged by trackIdsSegments.
                                pathSegment.trackIds.add(shortestPath[j].properties.trackIdToParent)
                            }
                            dbHelper.close()

                            if (trackIds.size < 1) {
                                return null
                            }
                            // The first node of the path orients the first track. Coordinates are
                            // read latitude first and longitude last, the same order
                            // getNodeCoordsForRoute writes them.
                            val startPoint = LatLng(
                                shortestPath.first().geometry.coordinates.first(),
                                shortestPath.first().geometry.coordinates.last()
                            )
                            // constructPathFromTracks may reverse lists inside trackIds in place,
                            // so each stored list ends up in travel order.
                            val track = constructPathFromTracks(trackIds, startPoint)
                                    ?: throw NullPointerException()
                            pathSegment.track = track.track ?: throw NullPointerException()
                            pathSegment.inlineTracks = track.inlineTracks
                                    ?: throw NullPointerException()
                            // The distance is measured over the stitched track, after junction
                            // duplicates were dropped.
                            pathSegment.distance = getDistanceForTrack(pathSegment.track)
                            // Creating the list lazily keeps the result null when no segment was
                            // produced.
                            if (paths == null) {
                                paths = ArrayList()
                            }
                            paths.add(pathSegment)
                        } else {
                            return null
                        }
                    }
                }
                return paths
            } catch (ex: Exception) {
                return null
            }
        }

        /**
         * Finds where to draw a direction arrow on a track and which way it points. It walks the
         * track until the cumulative distance reaches half the length, which brackets the midpoint
         * between the last point before it and the first point at or after it. It samples 101
         * points linearly between them, picks the sample whose cumulative distance is closest to
         * the half, and takes the bearing from the earlier to the later bracket point. Example:
         * cumulative distances 0, 4 and 10 give half 5, bracket points B (4) and C (10), an arrow
         * about one sixth of the way from B to C, and the bearing from B toward C.
         */
        private fun getBearingTrack(
            trackPoints: List<LatLng>,
            distanceTrack: Double,
        ): DirectionArrow {
            //direction arrow for track
            val distanceDirectionArrow = distanceTrack / 2
            val pointsTrack = ArrayList<GeoPoint>()
            // endDistanceGeoPoint ends up as the bracket point before the midpoint and
            // beginDistanceGeoPoint as the one after it, which is the reverse of what the names
            // suggest.
            val endDistanceGeoPoint = GeoPoint()
            val beginDistanceGeoPoint = GeoPoint()
            var totalDistance = 0.0
            for (iTrack in trackPoints.indices) {
                val newPoint = GeoPoint().apply {
                    latitude = trackPoints[iTrack].latitude
                    longitude = trackPoints[iTrack].longitude
                }
                // The first point anchors the running distance at 0. Every later point stores the
                // sum of all legs up to itself.
                if (iTrack == 0) {
                    newPoint.subdistance = 0.0
                } else {
                    // Measures from the last stored point, so subdistance grows along the track in
                    // point order.
                    totalDistance += GeoCalculations.calculateDistance(
                        pointsTrack[pointsTrack.size - 1].latitude,
                        pointsTrack[pointsTrack.size - 1].longitude,
                        newPoint.latitude,
                        newPoint.longitude
                    )
                    newPoint.subdistance = totalDistance

                    //look for beginpoint of direction arrow
                    if (newPoint.subdistance >= distanceDirectionArrow) {
                        // This is the first point to reach half the length. It becomes the far
                        // bracket point, the previously stored point becomes the near one, and
                        // totalDistance is rewound to the near point's running distance so the
                        // samples continue from there.
                        beginDistanceGeoPoint.latitude = newPoint.latitude
                        beginDistanceGeoPoint.longitude = newPoint.longitude
                        beginDistanceGeoPoint.subdistance = newPoint.subdistance
                        endDistanceGeoPoint.latitude = pointsTrack[pointsTrack.size - 1].latitude
                        endDistanceGeoPoint.longitude = pointsTrack[pointsTrack.size - 1].longitude
                        endDistanceGeoPoint.subdistance =
                            pointsTrack[pointsTrack.size - 1].subdistance
                        totalDistance = endDistanceGeoPoint.subdistance
                        // Stops scanning, so the far point is never added to pointsTrack and the
                        // rest of the track is ignored.
                        break
                    }
                }
                pointsTrack.add(newPoint)
            }

            // add the interpolation points
            val allTrackPoints = ArrayList<GeoPoint>()
            var ratio: Int
            var ratioDecimals: Double
            // Runs ratio from 0 to 100 inclusive, which gives 101 samples from the near bracket
            // point to the far one.
            run {
                ratio = 0
                while (ratio <= 100) {
                    ratioDecimals = ratio / 100.0
                    // Ratios 0 and 1 reuse the bracket points, keeping their stored running
                    // distances. Middle samples interpolate latitude and longitude linearly.
                    if (ratioDecimals == 0.0) allTrackPoints.add(endDistanceGeoPoint) else if (ratioDecimals == 1.0) allTrackPoints.add(
                        beginDistanceGeoPoint
                    ) else {
                        val trackPoint = GeoPoint()
                        val lat =
                            endDistanceGeoPoint.latitude * (1 - ratioDecimals) + beginDistanceGeoPoint.latitude * ratioDecimals
                        val lng =
                            endDistanceGeoPoint.longitude * (1 - ratioDecimals) + beginDistanceGeoPoint.longitude * ratioDecimals
                        // Each middle sample adds its distance from the previous sample, so sample
                        // distances carry on from the track's running total. The far point at
                        // ratio 1 keeps its own stored value.
                        totalDistance += GeoCalculations.calculateDistance(
                            allTrackPoints[allTrackPoints.size - 1].latitude,
                            allTrackPoints[allTrackPoints.size - 1].longitude,
                            lat,
                            lng
                        )
                        trackPoint.latitude = lat
                        trackPoint.longitude = lng
                        trackPoint.subdistance = totalDistance
                        allTrackPoints.add(trackPoint)
                    }
                    ratio += 1
                }
            }
            var distanceDif = 0.0

            //be sure we have the point of the half
            var grensMinDistance = 60000.0

            // pointHalfRoute becomes the sample nearest to half the length. grensMinDistance
            // starts at 60000, so only samples within that gap of the half can be chosen, and
            // because the test is <= a later sample wins a tie.
            val pointHalfRoute = LatLng()
            for (ired in allTrackPoints.indices) {
                val pointAddHalfRoute = allTrackPoints[ired]
                if (pointAddHalfRoute.subdistance > distanceDirectionArrow) {
                    distanceDif = pointAddHalfRoute.subdistance - distanceDirectionArrow
                    if (distanceDif <= grensMinDistance) {
                        grensMinDistance = distanceDif
                        pointHalfRoute.latitude = pointAddHalfRoute.latitude
                        pointHalfRoute.longitude = pointAddHalfRoute.longitude
                    }
                } else if (pointAddHalfRoute.subdistance < distanceDirectionArrow) {
                    distanceDif = distanceDirectionArrow - pointAddHalfRoute.subdistance
                    if (distanceDif <= grensMinDistance) {
                        grensMinDistance = distanceDif
                        pointHalfRoute.latitude = pointAddHalfRoute.latitude
                        pointHalfRoute.longitude = pointAddHalfRoute.longitude
                    }
                } else {
                    // A sample exactly at the half is taken at once and ends the search.
                    pointHalfRoute.latitude = pointAddHalfRoute.latitude
                    pointHalfRoute.longitude = pointAddHalfRoute.longitude
                    break
                }
            }

            // The arrow's bearing uses the two bracket points, not the chosen sample, so it
            // follows the segment that crosses the midpoint.
            val pointbegin = LatLng()
            pointbegin.latitude = allTrackPoints[0].latitude
            pointbegin.longitude = allTrackPoints[0].longitude
            val pointEnd = LatLng()
            pointEnd.latitude = allTrackPoints[allTrackPoints.size - 1].latitude
            pointEnd.longitude = allTrackPoints[allTrackPoints.size - 1].longitude

            val returnDirection = DirectionArrow()
            returnDirection.location = pointHalfRoute
            returnDirection.bearing = (
                getBearing(
                    pointbegin.latitude,
                    pointbegin.longitude,
                    pointEnd.latitude,
                    pointEnd.longitude
                )
            )
            return returnDirection
        }

        /**
         * Computes the initial great-circle bearing in degrees clockwise from north. atan2 returns
         * -180..180, and adding 360 before % 360 maps that to 0 up to just under 360. Example:
         * (0,0) to (0,1) gives y > 0 and x = 0, so 90, due east; (0,0) to (1,0) gives 0, due
         * north.
         */
        fun getBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val latitude1: Double = convertToRadians(lat1)
            val latitude2: Double = convertToRadians(lat2)
            val longiDiff: Double = convertToRadians(lon2 - lon1)
            val y = sin(longiDiff) * cos(latitude2)
            val x = cos(latitude1) * sin(latitude2) - (sin(latitude1)
                * cos(latitude2) * cos(longiDiff))
            return (radianToDegree(atan2(y, x)) + 360) % 360
        }

        /**
         * Degrees to radians, where 180 degrees becomes π.
         */
        private fun convertToRadians(angle: Double): Double {
            return angle * (Math.PI / 180.0)
        }

        /**
         * Radians to degrees, the inverse of convertToRadians.
         */
        private fun radianToDegree(angle: Double): Double {
            return angle * (180.0 / Math.PI)
        }

        /**
         * Copies a raw point list while skipping consecutive duplicates, and creates arrow-only
         * entries along the way. The distance since the last arrow accumulates, and once it
         * reaches 0.5 in the unit calculateDistance returns, an arrow is made from the latest leg
         * and the counter restarts at 0. Example: legs of 0.2 give totals 0.2, 0.4 and 0.6, so the
         * third new point triggers an arrow. It never returns null despite its nullable type.
         */
        private fun constructPathFromRawTrack(allTracks: ArrayList<LatLng>): OneTrackWithSegments? {
            val result = OneTrackWithSegments()
            val track = ArrayList<LatLng>()
            val inlineTracks = ArrayList<TrackWithDirection>()

            //construct directionArrows
            var totalDistance = 0.0

            for (tmpPoint in allTracks) {
                // The first point seeds the copy and adds no distance.
                if (track.size < 1) {
                    track.add(LatLng(tmpPoint.latitude, tmpPoint.longitude))
                } else if (track[track.size - 1].latitude != tmpPoint.latitude || track[track.size - 1].longitude != tmpPoint.longitude) {
                    // Only a point that differs from the previous stored one is added, and its leg
                    // length feeds the arrow counter.
                    track.add(LatLng(tmpPoint.latitude, tmpPoint.longitude))
                    totalDistance += GeoCalculations.calculateDistance(
                        track[track.size - 2].latitude,
                        track[track.size - 2].longitude,
                        track[track.size - 1].latitude,
                        track[track.size - 1].longitude
                    )
                } else {
                    // Duplicates are skipped before the arrow check, so a repeated point can never
                    // trigger an arrow.
                    continue
                }

                //indien een tussendistance van 0.5 is dan wordt een directionarrow geplaatst
                if (totalDistance >= 0.5) {
                    // The arrow is computed from the latest two-point leg only, so it sits on that
                    // leg's midpoint and points along it.
                    val trackAddArrow = ArrayList<LatLng>()
                    trackAddArrow.add(track[track.size - 2])
                    trackAddArrow.add(track[track.size - 1])
                    val tmpTrackArrow = TrackWithDirection()
                    // A null track marks an entry that carries only an arrow.
                    // constructPathFromTracks fills the track for its entries.
                    tmpTrackArrow.track = null
                    tmpTrackArrow.directionArrow =
                        getBearingTrack(trackAddArrow, getDistanceForTrack(trackAddArrow))
                    inlineTracks.add(tmpTrackArrow)
                    // Resetting to 0 rather than subtracting 0.5 means a long leg never produces
                    // more than one arrow.
                    totalDistance = 0.0
                }
            }
            result.track = track
            result.inlineTracks = inlineTracks
            return result
        }

        /**
         * Joins several tracks into one continuous list. Each track is reversed in place when its
         * last point is nearer than its first point to the current anchor: startPoint for the
         * first track, the joined track's last point afterwards. Equal distances keep the given
         * order. Example: the joined track ends at P and the next track runs Q→P, so it is
         * reversed to P→Q and its leading P is dropped as a duplicate. An empty track throws from
         * first().
         */
        private fun constructPathFromTracks(
            allTracks: List<ArrayList<LatLng>>,
            startPoint: LatLng,
        ): OneTrackWithSegments? {
            val result = OneTrackWithSegments()
            val finalTrack = ArrayList<LatLng>()
            val inlineTracks = ArrayList<TrackWithDirection>()

            for (oneTrack in allTracks) {
                val distanceStart: Double
                // The first track has no joined points yet, so the route's start node orients it.
                if (finalTrack.size < 1) {
                    //onderscheid tussen eerste track punten en alle tracks
                    distanceStart = GeoCalculations.calculateDistance(startPoint.latitude,startPoint.longitude,oneTrack.first().latitude,oneTrack.first().longitude)
                    val distanceEnd = GeoCalculations.calculateDistance(startPoint.latitude,startPoint.longitude,oneTrack.last().latitude,oneTrack.last().longitude)
                    if (distanceEnd < distanceStart) {
                        //omdraaien van parcour indien het nodig is
                        oneTrack.reverse()
                    }
                    // The first track is copied whole, with no duplicate check.
                    for (tmpPoint in oneTrack) {
                        finalTrack.add(LatLng(tmpPoint.latitude, tmpPoint.longitude))
                    }
                    // The entry keeps a reference to the same, now oriented, list rather than a
                    // copy, so it shares it with the caller's list.
                    val tmpTrackArrow = TrackWithDirection()
                    tmpTrackArrow.track = oneTrack
                    tmpTrackArrow.directionArrow =
                        getBearingTrack(oneTrack, getDistanceForTrack(oneTrack))
                    inlineTracks.add(tmpTrackArrow)
                    continue
                }
                // Later tracks are oriented against the end of everything joined so far.
                distanceStart = GeoCalculations.calculateDistance(finalTrack.last().latitude,finalTrack.last().longitude, oneTrack.first().latitude, oneTrack.first().longitude)
                val distanceEnd = GeoCalculations.calculateDistance(finalTrack.last().latitude,finalTrack.last().longitude,oneTrack.last().latitude,oneTrack.last().longitude)
                if (distanceEnd < distanceStart) {
                    //omdraaien van parcour indien het nodig is
                    oneTrack.reverse()
                }
                // Skips any point equal to the current last point, both at the junction and for
                // repeated points inside the track.
                for (tmpPoint in oneTrack) {
                    if (finalTrack[finalTrack.size - 1].latitude == tmpPoint.latitude &&
                        finalTrack[finalTrack.size - 1].longitude == tmpPoint.longitude
                    ) {
                        continue
                    }
                    finalTrack.add(LatLng(tmpPoint.latitude, tmpPoint.longitude))
                }
                val tmpTrackArrow = TrackWithDirection()
                // Every track, the first included, gets one arrow at its own midpoint, computed
                // over its full point list.
                tmpTrackArrow.track = oneTrack
                tmpTrackArrow.directionArrow =
                    getBearingTrack(oneTrack, getDistanceForTrack(oneTrack))
                inlineTracks.add(tmpTrackArrow)
            }
            result.track = finalTrack
            result.inlineTracks = inlineTracks
            return result
        }

        /**
         * Sums the leg distances in the unit calculateDistance returns. An empty or single-point
         * track gives 0.0.
         */
        private fun getDistanceForTrack(track: ArrayList<LatLng>): Double {
            var result: Double
            var ired = 0
            result = 0.0
            while (ired < track.size) {
                if (ired > 0) {
                    result += GeoCalculations.calculateDistance(
                        track[ired - 1].latitude,
                        track[ired - 1].longitude,
                        track[ired].latitude,
                        track[ired].longitude
                    )
                }
                ired++
            }
            return result
        }

        /**
         * Storing null through putString removes the key, so getCurrentDbVersion returns null
         * afterwards and convertNodeIdsToPath fails until a new version is saved.
         */
        private fun resetCurrentDb(c: Context) {
            val sharedPref = c.getSharedPreferences("lastdb", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putString("version", null)
            editor.apply()
        }

        /**
         * Returns null both when no version is stored and when reading the preferences throws.
         */
        fun getCurrentDbVersion(c: Context): String? {
            try {
                val sharedPref = c.getSharedPreferences("lastdb", Context.MODE_PRIVATE)
                return sharedPref.getString("version", null)
            } catch (ex: Exception) {
                return null
            }
        }

        /**
         * Called only after a downloaded database passed its node check. True means the edit was
         * queued, since apply() reports no disk result.
         */
        private fun saveLastDbVersion(c: Context, dbVersion: String): Boolean {
            try {
                val sharedPref = c.getSharedPreferences("lastdb", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putString("version", dbVersion)
                editor.apply()
            } catch (ex: Exception) {
                return false
            }
            return true
        }

        /**
         * Any non-zero customIcons selects the group's own challenge_icon_1.png under the
         * challenges folder. The bundled challenge_icon is used when customIcons is 0 or the file
         * is absent. The confirm and completed dialogs below use this icon for the neutral status.
         */
        fun getIconChallengeStatus1(
            customIcons: Int,
            groupId: Int,
            c: Context,
        ): Bitmap {
            if (customIcons == 0) {
                return BitmapFactory.decodeResource(c.resources, R.drawable.challenge_icon)
            }
            val iconFile =
                File(getRootPathExternalFolder(c) + "/challenges/" + groupId + "/challenge_icon_1.png")
            return if (iconFile.exists()) {
                BitmapFactory.decodeFile(iconFile.absolutePath)
            } else {
                BitmapFactory.decodeResource(c.resources, R.drawable.challenge_icon)
            }
        }

        /**
         * Same lookup as getIconChallengeStatus1 with challenge_icon_2.png and the bundled ok
         * icon. showConfirmChallengeDialog shows it when points are 1 or more.
         */
        fun getIconChallengeStatus2(
            customIcons: Int,
            groupId: Int,
            c: Context,
        ): Bitmap {
            if (customIcons == 0) {
                return BitmapFactory.decodeResource(c.resources, R.drawable.challenge_icon_ok)
            }
            val iconFile =
                File(getRootPathExternalFolder(c) + "/challenges/" + groupId + "/challenge_icon_2.png")
            return if (iconFile.exists()) {
                BitmapFactory.decodeFile(iconFile.absolutePath)
            } else {
                BitmapFactory.decodeResource(c.resources, R.drawable.challenge_icon_ok)
            }
        }

        /**
         * Same lookup with challenge_icon_3.png and the bundled error icon.
         * showConfirmChallengeDialog shows it when points are below 1.
         */
        fun getIconChallengeStatus3(
            customIcons: Int,
            groupId: Int,
            c: Context,
        ): Bitmap {
            if (customIcons == 0) {
                return BitmapFactory.decodeResource(c.resources, R.drawable.challenge_icon_error)
            }
            val iconFile =
                File(getRootPathExternalFolder(c) + "/challenges/" + groupId + "/challenge_icon_3.png")
            return if (iconFile.exists()) {
                BitmapFactory.decodeFile(iconFile.absolutePath)
            } else {
                BitmapFactory.decodeResource(c.resources, R.drawable.challenge_icon_error)
            }
        }

        /**
         * True only when both cover.png and theme.jpg are present in the group's folder. Other
         * files in that folder are not checked.
         */
        fun dataFolderForGroupExists(groupId: Int, c: Context): Boolean {
            val coverImageFile = File(getRootPathExternalFolder(c) + "/challenges/" + groupId + "/cover.png")
            val themeImageFile = File(getRootPathExternalFolder(c) + "/challenges/" + groupId + "/theme.jpg")

            return if (
                    coverImageFile.exists() &&
                    themeImageFile.exists() ){
                true
            }else{
                false
            }
        }

        /**
         * Includes the trailing slash, so callers can append a file name directly.
         */
        fun getPathToChallengeGroupFolder(groupId: Int, c: Context): String {
            return getRootPathExternalFolder(c) + "/challenges/" + groupId + "/"
        }

        /**
         * Linear search that returns the first item with a matching id, or null. A route whose
         * items are null throws NullPointerException instead.
         */
        fun getChallengeItemInRoute(route: Challenge, challengeID: Int): ChallengeItem? {
            for (challengeItem in route.items ?: throw NullPointerException()) {
                if (challengeItem.id == challengeID) {
                    return challengeItem
                }
            }
            return null
        }

        /**
         * Same pattern over a group's challenges: the first match or null, and
         * NullPointerException when challenges is null.
         */
        fun getRouteInChallengeGroup(group: ChallengeGroup, routeID: Int): Challenge? {
            for (route in group.challenges ?: throw NullPointerException()) {
                if (route.id == routeID) {
                    return route
                }
            }
            return null
        }

        /**
         * getExternalFilesDir returns null when shared storage is unavailable, which makes this,
         * createExternalFolder and getRootPathExternalFolder throw NullPointerException.
         */
        fun externalDataFolderExists(c: Context): Boolean {
            val directory = c.getExternalFilesDir("Misano_files")
            return directory?.exists() ?: throw NullPointerException()
        }

        /**
         * Creates only the last directory level and reports whether it exists afterwards, whether
         * or not mkdir made it.
         */
        fun createExternalFolder(c: Context): Boolean {
            val directory = c.getExternalFilesDir("Misano_files")
            directory?.mkdir()
            return directory?.exists() ?: throw NullPointerException()
        }

        /**
         * Every challenge path in this class is built on this absolute path.
         */
        fun getRootPathExternalFolder(c: Context): String {
            val directory = c.getExternalFilesDir("Misano_files")
            return directory?.absolutePath ?: throw NullPointerException()
        }

        /**
         * Replaces a challenge group's local data. The group folder is wiped and recreated,
         * version.txt is written, the zip is downloaded and unpacked into the folder, and the zip
         * is deleted. The group is then inserted or updated for the user in the SavedRoutes
         * database and made the active challenge. It returns true only if version.txt reads back
         * equal to challengeGroup.version and theme.jpg exists. Any exception returns false, and
         * by then the old folder may already be gone.
         */
        fun downloadAndUnzipChallengeGroup(c: Context, groupId: Int, challengeGroup: ChallengeGroup, userid: Int): Boolean {
            try {
                if (!externalDataFolderExists(c)) {
                    createExternalFolder(c)
                }
                val pathDownloadFile = getRootPathExternalFolder(c) + "/challenges/" + groupId + "/data.zip"
                val pathToData = getRootPathExternalFolder(c) + "/challenges/" + groupId + "/"
                val pathToThemeFile = getRootPathExternalFolder(c) + "/challenges/" + groupId + "/theme.jpg"
                val pathToChallenges = getRootPathExternalFolder(c) + "/challenges/"
                val pathToVersionFile = getRootPathExternalFolder(c) + "/challenges/" + groupId + "/version.txt"
                val dataFolder = File(pathToChallenges)
                val downloadFile = File(pathDownloadFile)
                val destinationFolder = File(pathToData)
                val themeFile = File(pathToThemeFile)
                val versionFile = File(pathToVersionFile)
                // The challenges parent must exist before mkdir on the group folder, because mkdir
                // creates only one level.
                if (!dataFolder.exists()) {
                    dataFolder.mkdir()
                }
                if (downloadFile.exists()) {
                    downloadFile.delete()
                }
                // Deleting the whole group folder drops files from the previous version,
                // version.txt included, before anything new arrives.
                if (destinationFolder.exists()) {
                    destinationFolder.deleteRecursively()
                }
                if (!destinationFolder.exists()) {
                    destinationFolder.mkdir()
                }
                // The folder was just emptied, so this writes the group's version number as plain
                // text. getVersionChallengeDataFolder parses it back later.
                if (!versionFile.exists()) {
                    val fileWriter = FileWriter(versionFile)
                    fileWriter.write(challengeGroup.version.toString())
                    fileWriter.flush()
                    fileWriter.close()
                }
                val url = URL("https://storage.routes.example/routes/data_$groupId.zip")
                val connection: URLConnection = url.openConnection()
                connection.connect()

                // download the file
                BufferedInputStream(url.openStream(), 8192).use { inputStream ->
                    FileOutputStream(downloadFile).use { dest ->
                        inputStream.copyTo(dest, 8192)
                        dest.flush()
                    }
                }


                //if the zip file exists and can be unpacked
                if (downloadFile.exists() &&
                        JavaHelper.unpackZip(
                            pathToData,
                            "data.zip"
                        )
                ) {
                    //file extracted
                    //delete zipfile
                    if (downloadFile.exists()) {
                        // The zip is removed once unpacking succeeds, so the folder keeps only the
                        // extracted content and version.txt.
                        downloadFile.delete()
                    }

                    //write challengeGroup to SQLite, update it if it already exists
                    val dbHelper = DbHelper(c, "SavedRoutes")
                    dbHelper.openOrCreateDb()
                    var resultInsert: Long
                    // This is an update-or-insert keyed on group id and user id, so downloading
                    // the same group again does not add a second row.
                    if (dbHelper.challengeGroupExists(groupId, userid)) {
                        resultInsert = dbHelper.updateChallengeGroup(challengeGroup, groupId, userid)
                    } else {
                        val challengeGroups = ArrayList<ChallengeGroup>()
                        challengeGroups.add(challengeGroup)
                        resultInsert = dbHelper.insertChallengeGroups(challengeGroups, userid)
                    }
                    dbHelper.close()
                    // The helper's insert and update results are both treated as failures when
                    // below 1.
                    if (resultInsert < 1) {
                        return false
                    }
                    // Reloads the group from the database into ActiveChallenge, so the cache
                    // reflects the row just written. A group that cannot be read back ends the
                    // call with false.
                    setNewActivatedChallenge(groupId, userid, c) ?: return false
                    // When version.txt no longer matches the expected version, the method falls
                    // through to return false.
                    if (getVersionChallengeDataFolder(groupId, c) == challengeGroup.version) {
                        return themeFile.exists()
                    }
                }
            } catch (ex: Exception) {
            }
            return false
        }

        /**
         * Returns 0 when the file is missing or unreadable, or when its content is not exactly an
         * integer; a trailing newline or space also fails toInt.
         */
        fun getVersionChallengeDataFolder(groupId: Int, c: Context): Int {
            return try {
                val file = File(
                    getRootPathExternalFolder(c) + "/challenges/" + groupId + "/version.txt"
                )
                val fis = FileInputStream(file)
                val isr = InputStreamReader(fis, "UTF-8")
                // use closes the buffered reader, which also closes the wrapped InputStreamReader
                // and FileInputStream.
                val versionText: String = isr.buffered().use { it.readText() }
                versionText.toInt()
            } catch (ex: Exception) {
                0
            }
        }

        /**
         * Returns the cached group only when it belongs to the given user, otherwise null, and
         * never touches the database.
         */
        fun getActiveChallenge(userId: Int, c: Context): ChallengeGroup? {
            if (ActiveChallenge.challengeGroup != null &&
                ActiveChallenge.challengeGroup?.userId == userId
            ) {
                return ActiveChallenge.challengeGroup
            }
            return null
        }

        /**
         * Always reloads from the database and overwrites the cache, even with null when no row
         * matches the group and user.
         */
        fun setNewActivatedChallenge(groupId: Int, userId: Int, c: Context): ChallengeGroup? {
            val dbHelper = DbHelper(c, "SavedRoutes")
            dbHelper.openOrCreateDb()
            val selectedChallengeGroup = dbHelper.getChallengeGroupById(groupId, userId)
            dbHelper.close()
            ActiveChallenge.challengeGroup = selectedChallengeGroup
            return ActiveChallenge.challengeGroup
        }

        /**
         * Clears the cache, so getActiveChallenge returns null and activateChallenge reloads on
         * its next call.
         */
        fun resetActiveChallenge() {
            ActiveChallenge.challengeGroup = null
        }

        /**
         * Reloads only when the cache is empty or holds another group or user; otherwise it
         * returns the cached object without reading the database. A change made to the stored row
         * needs setNewActivatedChallenge to refresh the cache.
         */
        fun activateChallenge(groupId: Int, userId: Int, c: Context): ChallengeGroup? {
            if (ActiveChallenge.challengeGroup == null ||  ActiveChallenge.challengeGroup?.id != groupId ||  ActiveChallenge.challengeGroup?.userId != userId) {
                val dbHelper = DbHelper(c, "SavedRoutes")
                dbHelper.openOrCreateDb()
                ActiveChallenge.challengeGroup = dbHelper.getChallengeGroupById(groupId, userId)
                dbHelper.close()
            }
            return ActiveChallenge.challengeGroup
        }


        /**
         * Makes sure the database named by latestOnlineDbVersion is present and usable. It returns
         * true at once when the stored offline version matches, the file exists and it holds
         * nodes. Otherwise it downloads the file, checks that it opens and has more than zero
         * nodes, and only then saves the version. Every failure clears the stored version and
         * returns false, which also leaves the SavedRoutes table check and any exception ending in
         * false.
         */
        fun downloadLatestDb(c: Context, latestOnlineDbVersion: String, offlineDbVersion: String?): Boolean {
            try {
                val dbHelper = DbHelper(c, latestOnlineDbVersion)
                val dbSavedRoutesHelper = DbHelper(c, "SavedRoutes")
                dbSavedRoutesHelper.openOrCreateDb()
                // The SavedRoutes table is ensured first. Without it, no database work is
                // attempted at all.
                val savedRoutesTableCreated = dbSavedRoutesHelper.createSavedRoutesTable()
                dbSavedRoutesHelper.close()
                if (!savedRoutesTableCreated) {
                    return false
                }
                var resetDb = false
                // A matching stored version with the file missing is treated as a reset, so the
                // same-version shortcut below is skipped and the file is downloaded again.
                val tmpFile = File(dbHelper.dbPath + latestOnlineDbVersion + ".db")
                if (!tmpFile.exists() && offlineDbVersion == latestOnlineDbVersion) {
                    //db bestaat niet en moet gedownload worden
                    //verwijder huidige db
                    resetCurrentDb(c)
                    resetDb = true
                }
                // A matching version whose file holds no nodes clears the stored version and
                // returns false without downloading. On a later call the offline version then
                // differs, so the download path runs.
                if (offlineDbVersion == latestOnlineDbVersion && !resetDb) {
                    ////same version
                    dbHelper.openOrCreateDb()
                    val numberOfNodes = dbHelper.numberOfNodes
                    dbHelper.close()
                    if (numberOfNodes > 0) {
                        return true
                    } else { //reset current db
                        resetCurrentDb(c)
                        return false
                    }
                }
                val url = URL("https://tools.routes.example/userdata/2/sqlite/$latestOnlineDbVersion.db")
                val connection: URLConnection = url.openConnection()
                connection.connect()
                dbHelper.openOrCreateDb()
                dbHelper.close()

                //delete the old db parts
                val parts = latestOnlineDbVersion.split("_").toTypedArray()
                // The version string must contain "_" followed by an integer part count. A made-up
                // version x_3 deletes nodemapp_0.db through nodemapp_2.db, and a version without
                // "_" throws into the catch.
                val totalParts = parts[1].toInt()
                for (i in 0 until totalParts) {
                    val dbPart =  File(dbHelper.dbPath + "nodemapp_" + i + ".db")
                    if (dbPart.exists()) {
                        dbPart.delete()
                    }
                }
                // The stored version is cleared before the new file is written, so an interrupted
                // download never leaves a saved version pointing at a partial file.
                resetCurrentDb(c)
                val inputStream = BufferedInputStream(url.openStream(), 8192)
                val dest = FileOutputStream(File(dbHelper.dbPath + latestOnlineDbVersion + ".db"))
                inputStream.copyTo(dest, 8192)
                dest.flush()
                dest.close()
                inputStream.close()
                // The new file must exist, open through DbHelper and contain nodes before its
                // version is saved; each failing check clears the version and returns false.
                val filecheck = File(dbHelper.dbPath + latestOnlineDbVersion + ".db")
                if (filecheck.exists()) {
                    //check if the db is ok
                    if (dbHelper.openOrCreateDb()) {
                        val numberOfNodes = dbHelper.numberOfNodes
                        dbHelper.close()
                        if (numberOfNodes > 0) {
                            saveLastDbVersion(c, latestOnlineDbVersion)
                            return true
                        } else {
                            resetCurrentDb(c)
                            return false
                        }
                    } else {
                        dbHelper.close()
                        resetCurrentDb(c)
                        return false
                    }
                } else {
                    resetCurrentDb(c)
                    return false
                }
            } catch (ex: Exception) {
                resetCurrentDb(c)
                return false
            }
        }

        /**
         * Connection failures propagate as IOException. Any status other than 200, or an error
         * while reading the body, returns the fallback string "0". Both timeouts are 100000 ms,
         * which is 100 seconds.
         */
        @Throws(IOException::class)
        fun getLatestDbVersion(): String {
            var result = "0"
            val url = URL("https://tools.routes.example/webservices/getlastsqliteversion.ashx?userid=2")
            val client = url.openConnection() as HttpURLConnection
            client.connectTimeout = 100000
            client.readTimeout = 100000
            client.doInput = true
            client.requestMethod = "GET"
            val responseCode = client.responseCode
            if (responseCode == 200) {
                try {
                    val rd = BufferedReader(InputStreamReader(client.inputStream))
                    var respon: String? = null
                    val charTabDatabase = StringBuilder()
                    respon = rd.readLine()
                    while (respon != null) {
                        // Lines are appended without separators, so a body of "a" then "b" on
                        // separate lines yields "ab".
                        charTabDatabase.append(respon)
                        respon = rd.readLine()
                    }
                    rd.close()
                    result = charTabDatabase.toString()
                } catch (ex: Exception) {
                    return result
                }
            }
            return result
        }

        /**
         * Serializes the location with Gson into one string preference, which getLastLocation
         * parses back.
         */
        fun setLastLocation(context: Context, location: LastLocation) {
            val gson = Gson()
            val locationData = gson.toJson(location)
            val sharedPref = context.getSharedPreferences("userlastlocation", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putString("lastlocation", locationData)
            editor.apply()
        }

        /**
         * Gson returns null for a null string, so a missing entry gives null. Malformed JSON
         * throws, and the catch also turns that into null.
         */
        fun getLastLocation(c: Context): LastLocation? {
            try {
                val sharedPref = c.getSharedPreferences("userlastlocation", Context.MODE_PRIVATE)
                val locationJson = sharedPref.getString("lastlocation", null)
                return Gson().fromJson(locationJson, LastLocation::class.java)
            } catch (ex: Exception) {
                return null
            }
        }

        /**
         * Reads the string written by saveLastCalculatedScore, with the same null-on-missing and
         * null-on-malformed behavior as getLastLocation.
         */
        fun getLastCalculatedScore(c: Context): ChallengeLastCalculatedScore? {
            try {
                val sharedPref = c.getSharedPreferences("score", Context.MODE_PRIVATE)
                val lastCalculatedScore = sharedPref.getString("score", null)

                return Gson().fromJson(lastCalculatedScore, ChallengeLastCalculatedScore::class.java)
            } catch (ex: Exception) {
                return null
            }
        }

        /**
         * Reads the JSON saved by saveUserData. A null result here makes hasSubscription,
         * getAboExpiryDateString and showTrackHandleDialog throw.
         */
        fun getUserData(c: Context): MobileUser? {
            try {
                val sharedPref = c.getSharedPreferences("userdatajson1", Context.MODE_PRIVATE)
                val userDataJson = sharedPref.getString("userdata1", null)

                return Gson().fromJson(userDataJson, MobileUser::class.java)
            } catch (ex: Exception) {
                return null
            }
        }

        /**
         * Defaults to false, so online routes stay hidden until setShowOnlineRoutes stores true.
         */
        fun getShowOnlineRoutes(c: Context): Boolean {
            val sharedPref = c.getSharedPreferences("showonline", Context.MODE_PRIVATE)
            return sharedPref.getBoolean("showonline", false)
        }

        /**
         * commit() writes synchronously on the calling thread; its success flag is discarded here
         * and in the other timestamp setters.
         */
        fun setShowOnlineRoutes(c: Context, checked: Boolean) {
            val sharedPref = c.getSharedPreferences("showonline", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putBoolean("showonline", checked)
            editor.commit()
        }

        /**
         * Returns epoch milliseconds of the last suggested-route sync. The default 0 makes any
         * elapsed time measured from now exceed every wait interval.
         */
        fun getLastSyncSuggestedRoutes(c: Context): Long {
            val sharedPref = c.getSharedPreferences("lastsyncsuggested", Context.MODE_PRIVATE)
            return sharedPref.getLong("datelastsyncsuggested", 0)
        }

        fun setLastSyncSuggestedRoutes(c: Context, time: Long) {
            val sharedPref = c.getSharedPreferences("lastsyncsuggested", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putLong("datelastsyncsuggested", time)
            editor.commit()
        }

        /**
         * Holds the epoch milliseconds of the last check-in sent by insertAppCheckin. The default
         * 0 lets the first call send at once.
         */
        fun getLastAppCheckin(c: Context): Long {
            val sharedPref = c.getSharedPreferences("appcheckin", Context.MODE_PRIVATE)
            return sharedPref.getLong("appcheckin1", 0)
        }

        fun setLastAppCheckin(c: Context, time: Long) {
            val sharedPref = c.getSharedPreferences("appcheckin", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putLong("appcheckin1", time)
            editor.commit()
        }

        /**
         * Same pattern as the suggested-route timestamp, with its own file and key, and 0 when
         * never synced.
         */
        fun getLastSyncMyRoutes(c: Context): Long {
            val sharedPref = c.getSharedPreferences("lastsyncmy", Context.MODE_PRIVATE)
            return sharedPref.getLong("datelastsyncmy", 0)
        }

        fun setLastSyncMyRoutes(c: Context, time: Long) {
            val sharedPref = c.getSharedPreferences("lastsyncmy", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putLong("datelastsyncmy", time)
            editor.commit()
        }

        
        //laatst gesynchroniseerde poi's
        fun getLastSyncPoi(c: Context): Long {
            // Stored epoch milliseconds, 0 when never synced, read from a preferences file and key
            // that share one name.
            val sharedPref = c.getSharedPreferences("lastsyncpoi", Context.MODE_PRIVATE)
            return sharedPref.getLong("lastsyncpoi", 0)
        }
        
        fun setLastSyncPoi(c: Context, time: Long) {
            val sharedPref = c.getSharedPreferences("lastsyncpoi", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putLong("lastsyncpoi", time)
            editor.commit()
        }

        /**
         * Stores the string unvalidated. getUserData returns null later if the string is not JSON
         * that fits MobileUser.
         */
        fun saveUserData(c: Context, userDataString: String): Boolean {
            return try {
                val sharedPref = c.getSharedPreferences("userdatajson1", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putString("userdata1", userDataString)
                editor.apply()
                true
            } catch (ex: Exception) {
                false
            }
        }

        /**
         * Stores the string unvalidated. getLastCalculatedScore returns null later if it does not
         * parse.
         */
        fun saveLastCalculatedScore(c: Context, lastCalculatedScore: String): Boolean {
            return try {
                val sharedPref = c.getSharedPreferences("score", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putString("score", lastCalculatedScore)
                editor.apply()
                true
            } catch (ex: Exception) {
                false
            }
        }

        /**
         * Sends at most one check-in per five minutes, measured from the stored timestamp.
         * toMinutes truncates, so a gap of 299999 ms counts as 4 minutes and is skipped, while
         * 300000 ms counts as 5 and sends.
         */
        fun insertAppCheckin(latitude: Double, longitude: Double, c: Context, activity: Context) {
            //app checkins sturen om de 5 minuten
            val lastAppCheckin = getLastAppCheckin(c)
            val diff: Long = System.currentTimeMillis() - lastAppCheckin
            val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
            if (minutes >= 5) {
                // The timestamp is saved before the send is started, so a failed send still waits
                // five minutes before the next try.
                setLastAppCheckin(c, System.currentTimeMillis())
                val appCheckin = AppCheckin(latitude, longitude, "wk", "android", "")
                AsyncTasks.insertAppCheckin(appCheckin, c, activity, false, "")
            }
        }

        /**
         * Storing null removes the key, so getUserData returns null from then on.
         */
        fun resetUserData(c: Context): Boolean {
            return try {
                val sharedPref = c.getSharedPreferences("userdatajson1", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putString("userdata1", null)
                editor.apply()
                true
            } catch (ex: Exception) {
                false
            }
        }

        /**
         * Only a JsonSyntaxException counts as invalid, and other exceptions propagate. Gson
         * returns null for a null input without throwing, so null is reported as valid.
         */
        fun isJSONValid(jsonInString: String?): Boolean {
            try {
                Gson().fromJson(jsonInString, Any::class.java)
                return true
            } catch (ex: JsonSyntaxException) {
                return false
            }
        }

        /**
         * Empty or null input fails before the pattern is tried; otherwise the whole string must
         * match Android's email address pattern.
         */
        fun isEmailValid(input: String): Boolean {
            return !TextUtils.isEmpty(input) && Patterns.EMAIL_ADDRESS.matcher(input).matches()
        }

        /**
         * Returns the SHA-512 of the UTF-8 bytes of input as 128 lowercase hex characters.
         * BigInteger(1, ...) reads the digest as a positive number, and toString(16) drops its
         * leading zeros.
         */
        fun getSHA512(input: String): String {
            // Static getInstance method is called with hashing SHA
            val md = MessageDigest.getInstance("SHA-512")

            // digest() method called
            // to calculate message digest of an input
            // and return array of byte
            val messageDigest = md.digest(input.toByteArray())

            // Convert byte array into signum representation
            val no = BigInteger(1, messageDigest)

            // Convert message digest into hex value
            var hashtext: String = no.toString(16)

            // pad with leading zeros up to 128 hex digits
            while (hashtext.length < 128) {
                // Example: a digest whose first byte is 0x0a prints as 127 characters starting
                // with "a", and one pass adds the missing "0".
                hashtext = "0$hashtext"
            }
            return hashtext
        }

        /**
         * The two extra keys are the contract with the receiving activity, and a different
         * spelling there would lose the url or title.
         */
        fun getIntentForWebView(context: Context, url: String, title: String): Intent {
            val i = Intent(context, WebviewActivity::class.java)
            i.putExtra("urlToLoad", url)
            i.putExtra("webViewTitle", title)
            return i
        }

        /**
         * On Android M and later, only cellular or wifi transport counts as online, so other
         * transports alone return false; no active network also returns false. Older versions also
         * count a network that is still connecting.
         */
        fun isOnline(context: Context): Boolean {
            @Suppress("DEPRECATION")
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.activeNetwork ?: return false
                val capabilities =
                    connectivityManager.getNetworkCapabilities(network) ?: throw NullPointerException()

                // Capabilities are null when the network vanished between the two calls, and that
                // case throws NullPointerException above instead of returning false.
                return when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    else -> false
                }
            } else {
                @Suppress("DEPRECATION")
                return connectivityManager.activeNetworkInfo?.isConnectedOrConnecting == true
            }
        }

        /**
         * On M and later this checks the active network only, so wifi that is connected but not
         * active returns false. Before M it asks about the wifi network directly and needs a full
         * connection.
         */
        fun isOnlineWifi(context: Context): Boolean {
            @Suppress("DEPRECATION")
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.activeNetwork ?: return false
                val activeNetwork = connectivityManager.getNetworkCapabilities(network)

                return activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: throw NullPointerException()
            } else {
                // Suppress the deprecation warning here
                @Suppress("DEPRECATION")
                val activeNetwork: NetworkInfo? = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

                return activeNetwork?.isConnected == true
            }
        }

        /**
         * Converts a coordinate to tile numbers in the standard Web Mercator tile grid, which is
         * 2^zoom tiles wide and tall, and builds the "zoom/x/y" path. Example: lat 0, lon 0, zoom
         * 1 gives x = floor(0.5 * 2) = 1 and y = floor((1 - 0) / 2 * 2) = 1, so "1/1/1".
         */
        fun getTile(lat: Double, lon: Double, zoom: Int): Tile {
            var xTile = floor((lon + 180) / 360 * (1 shl zoom)).toInt()
            // ln(tan φ + 1/cos φ) is the Mercator projection of the latitude. Dividing by π and
            // shifting maps latitudes inside the Mercator limits to rows 0 through 2^zoom, from
            // north to south.
            var yTile = floor((1 - Math.log(tan(Math.PI * lat / 180) + 1 / cos(Math.PI * lat / 180)) / Math.PI) / 2 * (1 shl zoom)).toInt()
            // Clamping keeps edge inputs on the grid. Longitude 180 at zoom 1 computes x = 2 and
            // becomes 1, and latitudes past the Mercator limits land on the first or last row.
            if (xTile < 0) xTile = 0
            if (xTile >= 1 shl zoom) xTile = (1 shl zoom) - 1
            if (yTile < 0) yTile = 0
            if (yTile >= 1 shl zoom) yTile = (1 shl zoom) - 1
            val tile = Tile()
            tile.x = xTile
            tile.y = yTile
            tile.path = "$zoom/$xTile/$yTile"
            return tile
        }

        /**
         * Looks up a drawable by name in this app's package and returns 0 when no such resource
         * exists.
         */
        fun getImageId(context: Context, imageName: String): Int {
            return context.resources.getIdentifier("drawable/$imageName", null, context.packageName)
        }

        /**
         * Android N added a flags parameter; FROM_HTML_MODE_LEGACY gives the same block spacing as
         * the older single-argument call.
         */
        fun fromHtml(html: String?): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(html)
            }
        }

        /**
         * Jsoup parses the fragment and returns only its text, with tags removed and whitespace
         * normalized.
         */
        fun html2text(html: String): String {
            return Jsoup.parse(html).text()
        }

        /**
         * Shows a progress dialog and starts a Mapbox offline region download for the route's
         * bounding box at zoom 0 to 14. bounds holds two corners as (bounds[0], bounds[1]) and
         * (bounds[2], bounds[3]) in latitude, longitude order, and the builder spans both
         * whichever corner comes first. OfflineMapsLoaderCallback receives the progress views, the
         * dialog and the caller's callback to report progress and the result.
         */
        fun showOfflineMapsLoader(bounds: List<Double>, route: LocalSavedRoute, context: Context, cancelable: Boolean, callback: (result: String?) -> Unit) {
            var dialog: Dialog?
            dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_offline_mapps_loader)
            dialog.show()

            val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBarOfflineMaps)
            val textProgress = dialog.findViewById<TextView>(R.id.textProgressDownload)
            // Create an instance of OfflineManager
            val offlineManager = OfflineManager.getInstance(context)

            // Create a bounding box for the offline region
            val latLngBounds = LatLngBounds.Builder()
                .include(LatLng(bounds[2], bounds[3]))
                .include(LatLng(bounds[0], bounds[1]))
                .build()

            // Tiles are requested at the screen's density, so high-density screens download tiles
            // for their pixel ratio.
            val displayMetrics = context.resources.displayMetrics
            val pixelRatio = displayMetrics.density

            // Define the offline region
            val definition = OfflineTilePyramidRegionDefinition(
                "https://apps.routes.example/assets/mapboxstyles/mystyle.json", // Style URL
                latLngBounds,
                0.0, // Min zoom level
                14.0, // Max zoom level
                pixelRatio
            )

            // Define metadata
            val metadata: ByteArray? = try {
                val json = JSONObject()
                // A route without a controlcode throws here; the catch logs it and leaves metadata
                // null. createOfflineRegion then throws NullPointerException while the dialog is
                // already showing.
                json.put("Ostbelgien", route.controlcode ?: throw NullPointerException()) // Add custom metadata
                json.toString().toByteArray(Charset.forName("UTF-8"))
            } catch (e: Exception) {
                Log.e("TAG1", "Failed to encode metadata: ${e.message}")
                null
            }
            var closed = false

            // Start the offline region download
            offlineManager.createOfflineRegion(
                definition,
                metadata ?: throw NullPointerException(),
                OfflineMapsLoaderCallback(closed,progressBar,textProgress,dialog, callback)
            )
        }

        /**
         * isPlay swaps both the style and the layout. Both layouts must contain
         * messageOneButtonDialog and buttonOneButtonDialog, because the texts are set on the views
         * found by those ids.
         */
        fun showMessageOneButton(message: String, buttonText: String, context: Context, cancelable: Boolean, isPlay : Boolean = false) {
            var dialogStyle = R.style.AppDialogMessage
            var dialogLayout = R.layout.dialog_one_button
            if( isPlay ){
                dialogStyle = R.style.AppDialogMessagePlay
                dialogLayout = R.layout.dialog_one_button_play
            }

            val dialog = Dialog(context, dialogStyle)
            dialog.setCancelable(cancelable)
            dialog.setContentView(dialogLayout)
            val messageOneButtonDialog = dialog.findViewById<TextView>(R.id.messageOneButtonDialog)
            messageOneButtonDialog.text = message
            val buttonOneButtonDialog = dialog.findViewById<Button>(R.id.buttonOneButtonDialog)
            buttonOneButtonDialog.text = buttonText
            buttonOneButtonDialog.setOnClickListener(ShowMessageOneButtonListener(dialog))
            dialog.show()
        }

        /**
         * Unlike the other builders, isPlay changes only the style here, since both branches use
         * the same layout. The checkbox container is hidden, and only the show-score button is
         * made visible and wired to the callback.
         */
        fun showCompletedChallengeAgainDialog(points: Int, group: ChallengeGroup, applicationContext: Context, context: Context, cancelable: Boolean, isPlay : Boolean = false, callback: (result: String) -> Unit) {
            var dialogStyle = R.style.AppDialogMessage
            var dialogLayout = R.layout.dialog_show_completed_challenge

            if( isPlay ){
                dialogStyle = R.style.AppDialogMessagePlay
                dialogLayout = R.layout.dialog_show_completed_challenge
            }

            val dialog = Dialog(context, dialogStyle)
            dialog.setCancelable(cancelable)
            dialog.setContentView(dialogLayout)

            val messageChConfirmImage = dialog
                .findViewById<ImageView>(R.id.messageChConfirmImage)

            val messageChConfirm = dialog.findViewById<TextView>(R.id.messageChConfirm) //show modal, confirm card
            val buttonTwoButton3Dialog = dialog.findViewById<TextView>(R.id.buttonTwoButton3Dialog) //show detail
            val buttonCh = dialog.findViewById<TextView>(R.id.buttonTwoButton2Dialog) //confirm challenge
            val answer2Check = dialog.findViewById<CheckBox>(R.id.answer2check)
            val containerCheck = dialog.findViewById<RelativeLayout>(R.id.containerCheck)

            //set icon for status
            messageChConfirmImage.setImageBitmap(
                Helper.getIconChallengeStatus1(
                    group.customIcons,
                    group.id,
                    applicationContext
                )
            )
            buttonTwoButton3Dialog.text = context.getString(R.string.chShowScore)
            messageChConfirm.text = context.getString(R.string.chScoreAgain)

            // Hiding the checkbox row keeps the repeat dialog from offering the option that the
            // first-completion dialog passes to its listener.
            containerCheck.visibility = View.GONE



            buttonTwoButton3Dialog.visibility = View.VISIBLE


            //send challengescore on confirm
            buttonTwoButton3Dialog.setOnClickListener(
                ShowCompletedChallengeAgainDialogListener(
                    dialog,
                    callback
                )
            )

            dialog.show()

        }

        /**
         * Shows the earned points and a send-score button. Its listener receives the checkbox
         * itself, so it reads the checked state at click time rather than when the dialog is
         * built.
         */
        fun showCompletedChallengeDialog(points: Int, group: ChallengeGroup, applicationContext: Context, context: Context, cancelable: Boolean, isPlay : Boolean = false, callback: (result: String) -> Unit) {
            var dialogStyle = R.style.AppDialogMessage
            var dialogLayout = R.layout.dialog_show_completed_challenge

            if( isPlay ){
                dialogStyle = R.style.AppDialogMessagePlay
                dialogLayout = R.layout.dialog_show_completed_challenge
            }

            val dialog = Dialog(context, dialogStyle)
            dialog.setCancelable(cancelable)
            dialog.setContentView(dialogLayout)

            val messageChConfirmImage = dialog
                .findViewById<ImageView>(R.id.messageChConfirmImage)

            val messageChConfirm = dialog.findViewById<TextView>(R.id.messageChConfirm) //show modal, confirm card
            val messageChPoints = dialog.findViewById<TextView>(R.id.messageChConfirm1) //show modal, confirm card
            val buttonTwoButton3Dialog = dialog.findViewById<TextView>(R.id.buttonTwoButton3Dialog) //show detail
            val buttonCh = dialog.findViewById<TextView>(R.id.buttonTwoButton2Dialog) //confirm challenge
            val answer2Check = dialog.findViewById<CheckBox>(R.id.answer2check)

            //set text for score
            //set icon for status
            messageChConfirmImage.setImageBitmap(
                Helper.getIconChallengeStatus1(
                    group.customIcons,
                    group.id,
                    applicationContext
                )
            )
            buttonTwoButton3Dialog.visibility = View.VISIBLE
            buttonTwoButton3Dialog.text = context.getString(R.string.ch_send_score) //send, translate
            messageChConfirm.text = context.getString(R.string.chCompeletedIntro)
            // points is shown as a plain integer with no formatting.
            messageChPoints.text = points.toString()

            //send challengescore on confirm
            buttonTwoButton3Dialog.setOnClickListener(
                ShowCompletedChallengeDialogListener(
                    dialog,
                    answer2Check,
                    callback
                )
            )

            dialog.show()

        }

        /**
         * Always uses the play style. Points below 1, 0 and negatives included, show the error
         * icon and a retry button. Points of 1 or more show the ok icon and a confirm button, so
         * exactly one of those two buttons becomes visible.
         */
        fun showConfirmChallengeDialog(points: Int, group: ChallengeGroup, applicationContext: Context, context: Context, cancelable: Boolean, callback: (result: String) -> Unit) {
            val dialog = Dialog(context, R.style.AppDialogMessagePlay)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_confirm_challenge)


            val buttonTwoButton2Dialog = dialog.findViewById<TextView>(R.id.buttonTwoButton2Dialog) //retry
            val messageChConfirmImage = dialog
                .findViewById<ImageView>(R.id.messageChConfirmImage)

            val messageChConfirm = dialog.findViewById<TextView>(R.id.messageChConfirm) //confirm card
            val messageChPoints = dialog.findViewById<TextView>(R.id.messageChConfirm1) //confirm card
            val buttonTwoButton3Dialog = dialog.findViewById<TextView>(R.id.buttonTwoButton3Dialog) //confirm challenge
            //set text for score
            //set icon for status


            if (points < 1) {
                // The error branch shows the points too, so a result of 0 is displayed as "0" next
                // to the error text.
                messageChConfirmImage.setImageBitmap(
                    Helper.getIconChallengeStatus3(
                        group.customIcons,
                        group.id,
                        applicationContext
                    )
                )
                buttonTwoButton2Dialog.visibility = View.VISIBLE

                messageChConfirm.text = context.getString(R.string.chConfirmError)
                messageChPoints.text = points.toString()

                buttonTwoButton2Dialog.setOnClickListener(
                    ShowConfirmChallengeDialogRetryListener(
                        dialog,
                        callback
                    )
                )
            }  else {

                // Example: points = 1 takes this branch, and the confirm listener passes the
                // result on through the callback.
                messageChConfirmImage.setImageBitmap(
                    Helper.getIconChallengeStatus2(
                        group.customIcons,
                        group.id,
                        applicationContext
                    )
                )
                buttonTwoButton3Dialog.visibility = View.VISIBLE

                messageChConfirm.text =
                    context.getString(R.string.chConfirmOk)
                messageChPoints.text = points.toString()

                //send challengescore on confirm
                buttonTwoButton3Dialog.setOnClickListener(
                    ShowConfirmChallengeDialogConfirmListener(
                        dialog,
                        callback
                    )
                )
            }


            dialog.show()

        }


        /**
         * Picasso loads the file off the main thread. fit() defers the decode until the ImageView
         * is measured, and centerCrop fills it without distortion. The close and confirm listeners
         * both receive the dialog and the callback.
         */
        fun showChallengePictureDialog(pathToPicture: File, context: Context, cancelable: Boolean, callback: (result: String) -> Unit) {

            val dialog = Dialog(context, R.style.AppDialogMessagePlay)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_picture_challenge)

            val pictureDetail = dialog.findViewById<ImageView>(R.id.pictureDetail)
            //set picture
            Picasso.get()
                .load(pathToPicture)
                .fit()
                .centerCrop()
                .into(pictureDetail)

            val pictureClose = dialog.findViewById<Button>(R.id.buttonClosePicture)
            val pictureConfirm = dialog.findViewById<Button>(R.id.buttonConfirmPicture)
            pictureClose.setOnClickListener(ShowChallengePictureDialogCloseListener(dialog, callback))
            pictureConfirm.setOnClickListener(ShowChallengePictureDialogConfirmListener(dialog, callback))
            dialog.show()


        }

        /**
         * Loads url inside the dialog with a custom WebViewClient, so page navigation stays in
         * this WebView. buttonText labels the close button.
         */
        fun showElevationDialog(url: String, buttonText: String, context: Context, cancelable: Boolean) {
            val dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_elevation_profile)
            val webView = dialog.findViewById<WebView>(R.id.webviewElevation)
            webView.webViewClient = ShowElevationDialogWebViewClient()
            // JavaScript is enabled because the page is loaded as a live web page inside the
            // dialog.
            webView.settings.javaScriptEnabled = true
            webView.loadUrl(url)
            val buttonCloseElevation = dialog.findViewById<Button>(R.id.buttonCloseElevation)
            buttonCloseElevation.text = buttonText
            buttonCloseElevation.setOnClickListener(ShowElevationDialogListener(dialog))
            dialog.show()
        }

        /**
         * Same dialog as showMessageOneButton, but its single button reports through callback.
         */
        fun showMessageOneButtonWithCallback(message: String, buttonText: String, context: Context, cancelable: Boolean, isPlay : Boolean = false, callback: (result: String) -> Unit) {
            var dialogStyle = R.style.AppDialogMessage
            var dialogLayout = R.layout.dialog_one_button

            if( isPlay ){
                dialogStyle = R.style.AppDialogMessagePlay
                dialogLayout = R.layout.dialog_one_button_play
            }
            val dialog = Dialog(context, dialogStyle)
            dialog.setCancelable(cancelable)
            dialog.setContentView(dialogLayout)
            val messageOneButtonDialog = dialog.findViewById<TextView>(R.id.messageOneButtonDialog)
            messageOneButtonDialog.text = message
            val buttonOneButtonDialog = dialog.findViewById<Button>(R.id.buttonOneButtonDialog)
            buttonOneButtonDialog.text = buttonText
            buttonOneButtonDialog.setOnClickListener(
                ShowMessageOneButtonWithCallbackListener(
                    dialog,
                    callback
                )
            )
            dialog.show()
        }

        /**
         * Both buttons and the cancel listener report through the same callback. A cancelable
         * dialog dismissed with back or an outside tap therefore still produces a result.
         */
        fun showMessageTwoButtons(message: String, buttonText1: String, buttonText2: String, context: Context, cancelable: Boolean, isPlay : Boolean = false, callback: (result: String) -> Unit) {
            var dialogStyle = R.style.AppDialogMessage
            var dialogLayout = R.layout.dialog_two_buttons

            if( isPlay ){
                dialogStyle = R.style.AppDialogMessagePlay
                dialogLayout = R.layout.dialog_two_buttons_play
            }
            val dialog = Dialog(context, dialogStyle)
            dialog.setCancelable(cancelable)
            dialog.setContentView(dialogLayout)
            val messageTwoButtonDialog = dialog.findViewById<TextView>(R.id.messageTwoButtonDialog)
            messageTwoButtonDialog.text = message
            val buttonTwoButton1Dialog = dialog.findViewById<Button>(R.id.buttonTwoButton1Dialog)
            buttonTwoButton1Dialog.text = buttonText1
            buttonTwoButton1Dialog.setOnClickListener(
                ShowMessageTwoButtonsListener1(
                    dialog,
                    callback
                )
            )
            val buttonTwoButton2Dialog = dialog.findViewById<Button>(R.id.buttonTwoButton2Dialog)
            buttonTwoButton2Dialog.text = buttonText2
            buttonTwoButton2Dialog.setOnClickListener(
                ShowMessageTwoButtonsListener2(
                    dialog,
                    callback
                )
            )
            dialog.setOnCancelListener(ShowMessageTwoButtonsCancelListener(callback))
            dialog.show()
        }

        /**
         * Reads the counter and writes counter + 1 through apply(), so a count of 19 becomes 20
         * and askForReview's next check passes.
         */
        fun setNumbersUsed(context: Context) {
            val sharedPref = context.getSharedPreferences(
                "AccountType", Context.MODE_PRIVATE
            )
            val editor = sharedPref.edit()
            val usedCount = sharedPref.getInt("appUsedCount", 0)
            editor.putInt("appUsedCount", usedCount + 1)
            editor.apply()
        }

        /**
         * Stores 1 permanently. askForReview then stops showing because getNoReview no longer
         * returns 0.
         */
        fun setNoReview(context: Context) {
            val sharedPref = context.getSharedPreferences(
                "AccountType", Context.MODE_PRIVATE
            )
            val editor = sharedPref.edit()
            editor.putInt("noreview", 1)
            editor.apply()
        }

        /**
         * 0 before the first setNumbersUsed call, and askForReview treats 0 as a multiple of 20.
         */
        fun getNumbersUsed(context: Context): Int {
            val sharedPref = context.getSharedPreferences(
                "AccountType", Context.MODE_PRIVATE
            )
            return sharedPref.getInt("appUsedCount", 0)
        }

        /**
         * 0 until setNoReview stores 1.
         */
        fun getNoReview(context: Context): Int {
            val sharedPref = context.getSharedPreferences(
                "AccountType", Context.MODE_PRIVATE
            )
            return sharedPref.getInt("noreview", 0)
        }

        /**
         * Defaults to true, so visited items are shown until the user turns the setting off.
         */
        fun showVisitedOnMap(c: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("showVisited", true)
        }
        /**
         * Returns "nl" whatever context is passed.
         */
        fun getLanguage(c: Context): String {

            return "nl"
        }
        /**
         * Removes opening and closing tags with the given name in any letter case, attributes
         * included. Example: tag "p" turns "<P class=x>hi</p>" into "hi".
         */
        fun deleteHtmlTag(tag: String, value: String): String {
            // tag goes into the pattern unescaped, so it should be a plain tag name. The \b stops
            // tag "b" from matching "<br>".
            val regex = Regex("(?i)</?$tag\\b[^<]*>")
            return value.replace(regex, "")
        }
        /**
         * Defaults to true when the user never changed the setting.
         */
        fun showEditNodes(c: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("showEditNodes", true)
        }

        /**
         * Defaults to true when the user never changed the setting.
         */
        fun showPoiOnMap(c: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("showPoi", true)
        }

        /**
         * Renders message as HTML and shows exactly one of three buttons. Without a subscription
         * it shows subscribe; with one, a visited handle shows mark-not-visited and any other
         * visited value shows mark-visited. hasSubscription throws when no user data is stored.
         */
        fun showTrackHandleDialog(
            th: TrackHandle,
            message: String,
            context: Context,
            appContext: Context,
            cancelable: Boolean,
            callback: (result: InputDialogResult) -> Unit
        ) {
            val dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_trackhandle)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            val messageTwoButtonDialog = dialog.findViewById<TextView>(R.id.messageDialogReview)

            messageTwoButtonDialog.text = Helper.fromHtml(message)

            val buttonTwoButtonDialog1 = dialog.findViewById<Button>(R.id.buttonTwoButton1Dialog)
            val buttonTwoButtonDialog2 = dialog.findViewById<Button>(R.id.buttonTwoButton2Dialog)
            val buttonTwoButtonDialog3 = dialog.findViewById<Button>(R.id.buttonTwoButton3Dialog)
            // The subscription check comes first, so users without a subscription never see the
            // visited toggles.
            if (!hasSubscription(context)) {
                //only show this button if there is no subscription
                buttonTwoButtonDialog3.visibility = View.VISIBLE
                buttonTwoButtonDialog3.setOnClickListener(
                    ShowTrackHandleDialogSubscribeListener(
                        dialog,
                        callback
                    )
                )
            } else if (th.visited == 1) {
                // Only visited == 1 counts as visited; any other value falls to the mark-visited
                // button.
                buttonTwoButtonDialog2.visibility = View.VISIBLE
                buttonTwoButtonDialog2.setOnClickListener(
                    ShowTrackHandleDialogMarkNotVisitedListener(
                        dialog,
                        callback
                    )
                )
            } else {

                // Reached for any visited value other than 1 once a subscription exists.
                buttonTwoButtonDialog1.visibility = View.VISIBLE
                buttonTwoButtonDialog1.setOnClickListener(
                    ShowTrackHandleDialogMarkVisitedListener(
                        dialog,
                        callback
                    )
                )
            }
            dialog.show()
        }

        /**
         * Colors the status and navigation bars on Lollipop and later and does nothing below.
         * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and translucency cleared, otherwise
         * statusBarColor has no effect.
         */
        fun setPlayTheme(window: Window, context: Context){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // draw the system bar backgrounds:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

                // finally change the color
                window.statusBarColor = context.resources.getColor(R.color.playRoutesSecondColor1)
                window.navigationBarColor = context.resources.getColor(R.color.playRoutesSecondColor)

            }
        }

        /**
         * Shows the dialog only when the use count is a multiple of 20, 0 included, and no refusal
         * is stored. Counts 0, 20 and 40 show it, while 21 does not. The second button's listener
         * also gets appContext, unlike the other two.
         */
        fun askForReview(message: String, context: Context, appContext: Context, cancelable: Boolean, callback: (result: InputDialogResult) -> Unit){
            //only ask every 20th use and when the user didn't refuse reviews
            if(getNumbersUsed(appContext) % 20 == 0 && getNoReview(appContext) == 0) {
                //show message and remember selection
                val dialog = Dialog(context, R.style.AppDialogMessage)
                dialog.setCancelable(cancelable)
                dialog.setContentView(R.layout.dialog_ask_for_review)
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

                val messageTwoButtonDialog =
                    dialog.findViewById<TextView>(R.id.messageDialogReview)

                messageTwoButtonDialog.text = message

                val buttonTwoButtonDialog1 = dialog.findViewById<Button>(R.id.buttonTwoButton1Dialog)
                buttonTwoButtonDialog1.setOnClickListener(
                    AskForReviewListener1(
                        dialog,
                        callback
                    )
                )

                val buttonTwoButtonDialog2 = dialog.findViewById<Button>(R.id.buttonTwoButton2Dialog)
                buttonTwoButtonDialog2.setOnClickListener(
                    AskForReviewListener2(
                        appContext,
                        dialog,
                        callback
                    )
                )

                val buttonTwoButtonDialog3 = dialog.findViewById<Button>(R.id.buttonTwoButton3Dialog)
                buttonTwoButtonDialog3.setOnClickListener(
                    AskForReviewListener3(
                        dialog,
                        callback
                    )
                )
                dialog.show()
            }
        }

        /**
         * Two-action dialog for a route; each button's listener receives the dialog and the
         * callback.
         */
        fun showInputRouteAction(message: String, context: Context, cancelable: Boolean, callback: (result: InputDialogResult) -> Unit) {
            val dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_route_action)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            val messageTwoButtonDialog =
                dialog.findViewById<TextView>(R.id.messageDialogRouteAction)
            messageTwoButtonDialog.text = message

            val buttonTwoButtonDialog1 = dialog.findViewById<Button>(R.id.buttonTwoButton1Dialog)
            buttonTwoButtonDialog1.setOnClickListener(
                ShowInputRouteActionListener1(
                    dialog,
                    callback
                )
            )

            val buttonTwoButtonDialog2 = dialog.findViewById<Button>(R.id.buttonTwoButton2Dialog)
            buttonTwoButtonDialog2.setOnClickListener(
                ShowInputRouteActionListener2(
                    dialog,
                    callback
                )
            )
            dialog.show()
        }

        /**
         * isPlay swaps both style and layout, and both layouts must provide the two button ids
         * used here.
         */
        fun showInputToStart(
            context: Context,
            cancelable: Boolean,
            isPlay : Boolean = false,
            callback: (result: InputDialogResult) -> Unit
        ) {
            var dialogStyle = R.style.AppDialogMessage
            var dialogLayout = R.layout.dialog_to_start
            if(isPlay){
                dialogStyle = R.style.AppDialogMessagePlay
                dialogLayout = R.layout.dialog_to_start_play
            }
            val dialog = Dialog(context, dialogStyle)
            dialog.setCancelable(cancelable)
            dialog.setContentView(dialogLayout)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            val buttonTwoButtonDialog1 = dialog.findViewById<Button>(R.id.buttonTwoButton1Dialog)
            buttonTwoButtonDialog1.setOnClickListener(ShowInputToStartListener1(dialog, callback))

            val buttonTwoButtonDialog2 = dialog.findViewById<Button>(R.id.buttonTwoButton2Dialog)
            buttonTwoButtonDialog2.setOnClickListener(ShowInputToStartListener2(dialog, callback))
            dialog.show()
        }

        /**
         * Only the second button is wired here; any other control in the layout has no listener
         * from this method.
         */
        fun showInputDeleteOfflineMapRoute(message: String, context: Context, cancelable: Boolean, callback: (result: InputDialogResult) -> Unit) {
            val dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_route_delete_offline)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            val messageTwoButtonDialog =
                dialog.findViewById<TextView>(R.id.messageDialogRouteAction)
            messageTwoButtonDialog.text = message

            val buttonTwoButtonDialog2 = dialog.findViewById<Button>(R.id.buttonTwoButton2Dialog)
            buttonTwoButtonDialog2.setOnClickListener(
                ShowInputDeleteOfflineMapRouteListener(
                    dialog,
                    callback
                )
            )

            dialog.show()
        }

        /**
         * Prefills the field with textForField and caps input at 80 characters. The save listener
         * also gets applicationContext.
         */
        fun showEditRouteDialog(
            message: String,
            buttonText1: String,
            buttonText2: String,
            textForField: String,
            applicationContext: Context,
            context: Context,
            cancelable: Boolean,
            callback: (result: InputDialogResult) -> Unit
        ) {
            val dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_save_route)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            val messageTwoButtonDialog =
                dialog.findViewById<TextView>(R.id.messageTwoButtonInputDialog)
            messageTwoButtonDialog.text = message

            val inputDialog = dialog.findViewById<EditText>(R.id.inputDialog)
            // LengthFilter limits typing and pasting to 80 characters; the setText below is
            // filtered by the same rule.
            inputDialog.filters = arrayOf<InputFilter>(
                InputFilter.LengthFilter(80),
            )
            inputDialog.setText(textForField)

            val buttonTwoButton1Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton1InputDialog)
            buttonTwoButton1Dialog.text = buttonText1
            buttonTwoButton1Dialog.setOnClickListener(
                ShowEditRouteDialogListener1(
                    dialog,
                    inputDialog,
                    callback
                )
            )

            val buttonTwoButton2Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton2InputDialog)
            buttonTwoButton2Dialog.text = buttonText2
            buttonTwoButton2Dialog.setOnClickListener(
                ShowEditRouteDialogListener2(
                    inputDialog,
                    applicationContext,
                    dialog,
                    callback
                )
            )

            dialog.show()
        }

        /**
         * Short toast, shown with the context the caller passes.
         */
        fun showToast(applicationContext: Context, message: String) {
            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * Same as showToast with the long duration.
         */
        fun showLongToast(applicationContext: Context, message: String) {
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        }

        /**
         * Each button listener receives the EditText itself, so it reads the typed text when
         * clicked.
         */
        fun showInputTwoButtons(message: String, buttonText1: String, buttonText2: String, hint: String, context: Context, cancelable: Boolean, callback: (result: InputDialogResult) -> Unit) {
            val dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_two_buttons_input)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            val messageTwoButtonDialog =
                dialog.findViewById<TextView>(R.id.messageTwoButtonInputDialog)
            messageTwoButtonDialog.text = message
            val inputDialog = dialog.findViewById<EditText>(R.id.inputDialog)
            inputDialog.hint = hint
            val buttonTwoButton1Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton1InputDialog)
            buttonTwoButton1Dialog.text = buttonText1
            buttonTwoButton1Dialog.setOnClickListener(
                ShowInputTwoButtonsListener1(
                    dialog,
                    inputDialog,
                    callback
                )
            )
            val buttonTwoButton2Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton2InputDialog)
            buttonTwoButton2Dialog.text = buttonText2
            buttonTwoButton2Dialog.setOnClickListener(
                ShowInputTwoButtonsListener2(
                    dialog,
                    inputDialog,
                    callback
                )
            )

            dialog.show()
        }

        /**
         * Same shape as showInputTwoButtons, but the second listener also receives the user data
         * passed in.
         */
        fun showLoginWindow(udata: MobileUser, message: String, buttonText1: String, buttonText2: String, hint: String, context: Context, cancelable: Boolean, callback: (result: InputDialogResult) -> Unit) {
            val dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_login)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            val messageTwoButtonDialog =
                dialog.findViewById<TextView>(R.id.messageTwoButtonInputDialog)
            messageTwoButtonDialog.text = message
            val inputDialog = dialog.findViewById<EditText>(R.id.inputDialog)
            inputDialog.hint = hint
            val buttonTwoButton1Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton1InputDialog)
            buttonTwoButton1Dialog.text = buttonText1
            buttonTwoButton1Dialog.setOnClickListener(
                ShowLoginWindowListener1(
                    dialog,
                    inputDialog,
                    callback
                )
            )
            val buttonTwoButton2Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton2InputDialog)
            buttonTwoButton2Dialog.text = buttonText2
            buttonTwoButton2Dialog.setOnClickListener(
                ShowLoginWindowListener2(
                    dialog,
                    inputDialog,
                    udata,
                    callback
                )
            )

            dialog.show()
        }

        /**
         * A routeType of "track" hides the node-pair area and shows the on-route message. Any
         * other type optionally swaps the message for repositioning and draws both node labels
         * onto a node icon. isPlay picks the style and layout, and also the icon and color used
         * for the labels.
         */
        fun showStartRouteDialog(
            repositioning: Boolean,
            routeType: String,
            nodeLabel1: String,
            nodeLabel2: String,
            context: Context,
            applicationContext: Context,
            cancelable: Boolean,
            isPlay : Boolean = false,
            callback: (result: InputDialogResult) -> Unit
        ) {
            var dialogStyle = R.style.AppDialogMessage
            var dialogLayout = R.layout.dialog_start_navigation

            if (isPlay){
                dialogStyle = R.style.AppDialogMessagePlay
                dialogLayout = R.layout.dialog_start_navigation_play
            }

            val dialog = Dialog(context, dialogStyle)
            dialog.setCancelable(cancelable)
            dialog.setContentView(dialogLayout)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Only the exact string "track" selects the track layout; any other value is treated
            // as a route between nodes.
            val parcours = routeType == "track"
            if (parcours) {
                val betweennodes = dialog.findViewById<RelativeLayout>(R.id.betweenNodes)
                val tv = dialog.findViewById<TextView>(R.id.messageStartNavigation)
                tv.text = context.getString(R.string.onRouteNav)
                betweennodes.visibility = View.GONE
            } else {
                if (repositioning) {
                    val tv = dialog.findViewById<TextView>(R.id.messageStartNavigation2)
                    tv.text = context.getString(R.string.wil_je_de_route_hier_starten2)
                }
                //draw images
                var nodeImageStyle = "drawable/node_selected_big"
                var color = ContextCompat.getColor(applicationContext, R.color.NodeSelectedColor)


                if (isPlay){
                    nodeImageStyle = "drawable/node_play_big"
                    color = ContextCompat.getColor(applicationContext, R.color.playRoutesColor)
                }
                // The package for the resource lookup comes from the namespace string resource.
                // getIdentifier returns 0 when the drawable is missing there.
                val icon = applicationContext.resources.getIdentifier(
                    nodeImageStyle,
                    null,
                    applicationContext.resources.getString(
                        R.string.namespace
                    )
                )
                // Both labels are drawn on the same icon in the same color at size 24, so start
                // and end differ only in their text.
                val startdraw = CreateNodeImage
                    .writeTextOnDrawable(
                        icon,
                        nodeLabel1,
                        applicationContext,
                        color,
                        24
                    )
                val enddraw = CreateNodeImage
                    .writeTextOnDrawable(
                        icon,
                        nodeLabel2,
                        applicationContext,
                        color,
                        24
                    )
                val nodeStartImage = dialog.findViewById<ImageView>(R.id.nodeStartStartNavigation)
                val nodeEndImage = dialog.findViewById<ImageView>(R.id.nodeEndStartNavigation)
                nodeStartImage.setImageDrawable(startdraw)
                nodeEndImage.setImageDrawable(enddraw)
            }
            val buttonTwoButtonDialog1 =
                dialog.findViewById<Button>(R.id.buttonTwoButton1StartNavigation)
            buttonTwoButtonDialog1.setOnClickListener(
                ShowStartRouteDialogListener1(
                    dialog,
                    callback
                )
            )
            val buttonTwoButtonDialog2 =
                dialog.findViewById<Button>(R.id.buttonTwoButton2StartNavigation)
            buttonTwoButtonDialog2.setOnClickListener(
                ShowStartRouteDialogListener2(
                    dialog,
                    callback
                )
            )
            dialog.show()
        }

        /**
         * Reuses the save-route layouts with an activation-code hint. isPlay swaps both layout and
         * style, and both listeners get the EditText.
         */
        fun showGetChallengeDialog(message: String, buttonText1: String, buttonText2: String, context: Context, cancelable: Boolean, isPlay : Boolean = false, callback: (result: InputDialogResult) -> Unit) {
            var dialogLayout = R.layout.dialog_save_route
            var dialogStyle = R.style.AppDialogMessage

            if(isPlay){
                dialogLayout = R.layout.dialog_save_route_play
                dialogStyle = R.style.AppDialogMessagePlay
            }
            val dialog = Dialog(context, dialogStyle)
            dialog.setCancelable(cancelable)
            dialog.setContentView(dialogLayout)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            val messageTwoButtonDialog =
                dialog.findViewById<TextView>(R.id.messageTwoButtonInputDialog)
            messageTwoButtonDialog.text = message
            val inputDialog = dialog.findViewById<EditText>(R.id.inputDialog)
            inputDialog.hint = context.getString(R.string.actCodeChallenge)
            val buttonTwoButton1Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton1InputDialog)
            buttonTwoButton1Dialog.text = buttonText1
            buttonTwoButton1Dialog.setOnClickListener(
                ShowGetChallengeDialogListener1(
                    dialog,
                    inputDialog,
                    callback
                )
            )

            val buttonTwoButton2Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton2InputDialog)
            buttonTwoButton2Dialog.text = buttonText2
            buttonTwoButton2Dialog.setOnClickListener(
                ShowGetChallengeDialogListener2(
                    inputDialog,
                    dialog,
                    callback
                )
            )


            dialog.show()
        }

        /**
         * Prefills the field only when a suggested name is given; otherwise it stays empty.
         */
        fun showSaveRouteDialog(
            message: String,
            buttonText1: String,
            buttonText2: String,
            context: Context,
            cancelable: Boolean,
            routeName: String? = null,
            callback: (result: InputDialogResult) -> Unit
        ) {
            val dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_save_route)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            val messageTwoButtonDialog =
                dialog.findViewById<TextView>(R.id.messageTwoButtonInputDialog)
            messageTwoButtonDialog.text = message
            val inputDialog = dialog.findViewById<EditText>(R.id.inputDialog)
            //show the suggested route name
            if (routeName != null) {
                inputDialog.setText(routeName)
            }
            val buttonTwoButton1Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton1InputDialog)
            buttonTwoButton1Dialog.text = buttonText1
            buttonTwoButton1Dialog.setOnClickListener(
                ShowSaveRouteDialogListener1(
                    dialog,
                    inputDialog,
                    callback
                )
            )
            val buttonTwoButton2Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton2InputDialog)
            buttonTwoButton2Dialog.text = buttonText2
            buttonTwoButton2Dialog.setOnClickListener(
                ShowSaveRouteDialogListener2(
                    inputDialog,
                    dialog,
                    callback
                )
            )
            dialog.show()
        }

        /**
         * Overload that prefills the field with the route's name. The save listener receives the
         * route and the application context.
         */
        fun showEditRouteDialog(
            message: String,
            route: LocalSavedRoute,
            buttonText1: String,
            buttonText2: String,
            context: Context,
            applicationcontext: Context,
            cancelable: Boolean,
            callback: (result: InputDialogResult) -> Unit
        ) {
            val dialog = Dialog(context, R.style.AppDialogMessage)
            dialog.setCancelable(cancelable)
            dialog.setContentView(R.layout.dialog_save_route)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            val messageTwoButtonDialog =
                dialog.findViewById<TextView>(R.id.messageTwoButtonInputDialog)
            messageTwoButtonDialog.text = message
            val inputDialog = dialog.findViewById<EditText>(R.id.inputDialog)
            // BufferType.EDITABLE stores the name as editable text, ready for changes.
            inputDialog.setText(route.name, TextView.BufferType.EDITABLE)
            val buttonTwoButton1Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton1InputDialog)
            buttonTwoButton1Dialog.text = buttonText1
            buttonTwoButton1Dialog.setOnClickListener(
                ShowEditRouteDialogCancelListener(
                    dialog,
                    inputDialog,
                    callback
                )
            )
            val buttonTwoButton2Dialog =
                dialog.findViewById<Button>(R.id.buttonTwoButton2InputDialog)
            buttonTwoButton2Dialog.text = buttonText2
            buttonTwoButton2Dialog.setOnClickListener(
                ShowEditRouteDialogSaveListener(
                    inputDialog,
                    dialog,
                    applicationcontext,
                    route,
                    callback
                )
            )

            dialog.show()
        }

        /**
         * Flattens all segment nodes into "[lat,lng,lat,lng,...]". Later segments skip their first
         * node, which repeats the previous segment's last one. Example: segments [A,B] and [B,C]
         * give "[Alat,Alng,Blat,Blng,Clat,Clng]", and no segments give "[]".
         */
        fun getNodeCoordsForRoute(segments: List<SegmentBetweenNodes>): String {
            val result = StringBuilder()
            result.append("[")
            var iPath = 0
            var ir = 0
            while (iPath < segments.size) {
                val startIndex = if (iPath > 0) {
                    //ignore the first node if it is not the first part of the path
                    1
                } else 0
                for (ix in startIndex until segments[iPath].nodes.size) {
                    val latitudeString =
                        segments[iPath].nodes[ix].geometry.coordinates.first().toString().replace(",", ".")
                    val longitudeString =
                        segments[iPath].nodes[ix].geometry.coordinates.last().toString().replace(",", ".")
                    // ir counts values written across all segments, so only the very first pair
                    // lacks a leading comma.
                    if (ir > 0) result.append(",$latitudeString,$longitudeString") else result.append(
                        "$latitudeString,$longitudeString"
                    )
                    ir++
                }
                iPath++
            }
            result.append("]")
            return result.toString()
        }

        /**
         * Merges the segments' track ids, keeping the first occurrence of each in route order.
         * contains makes each check linear in the list size.
         */
        fun trackIdsSegments(segments: List<SegmentBetweenNodes>): List<Int> {
            val trackIds = ArrayList<Int>()
            for (segment in segments) {
                for (trackid in segment.trackIds) {
                    if (!trackIds.contains(trackid)) {
                        //add only new trackids
                        trackIds.add(trackid)
                    }
                }
            }
            return trackIds
        }

        /**
         * A signed value of 0 marks an unsigned node. The shared first node of later segments is
         * skipped because the previous segment already checked it.
         */
        fun routeHasUnsignedNodes(segments: List<SegmentBetweenNodes>): Boolean {
            var iPath = 0
            while (iPath < segments.size) {
                val startIndex = if (iPath > 0) {
                    //ignore the first node of the new part of path
                    1
                } else 0
                for (ix in startIndex until segments[iPath].nodes.size) {
                    if (segments[iPath].nodes[ix].properties.signed == 0) return true
                }
                iPath++
            }
            return false
        }

        /**
         * Joins node ids with "-", skipping each later segment's repeated first node. Example:
         * [12,15] and [15,20] give "12-15-20", and no segments give an empty string.
         */
        fun getNodeListStringForSegments(segments: List<SegmentBetweenNodes>): String {
            val result = StringBuilder()
            var iPath = 0
            var ir = 0
            while (iPath < segments.size) {
                val startIndex = if (iPath > 0) {
//ignore the first node if it is not the first part of the path
                    1
                } else 0
                for (ix in startIndex until segments[iPath].nodes.size) {
                    if (ir > 0) result.append("-" + segments[iPath].nodes[ix].properties.id)
                    else result.append(segments[iPath].nodes[ix].properties.id)
                    ir++
                }
                iPath++
            }
            return result.toString()
        }

        /**
         * Picks each character uniformly from a 39-character set using java.util.Random. A size of
         * 0 returns an empty string.
         */
        fun getRandomString(sizeOfRandomString: Int): String {
            val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm!?+"
            val random = Random()
            val sb = StringBuilder(sizeOfRandomString)
            for (i in 0 until sizeOfRandomString) sb.append(
                ALLOWED_CHARACTERS[random.nextInt(
                    ALLOWED_CHARACTERS.length
                )]
            )
            return sb.toString()
        }

        /**
         * Fills the caller's dialog, so the caller keeps the reference it needs to dismiss it
         * later. Back cannot close it because cancelable is false.
         */
        fun showLoader(loaderText: CharSequence, dialog: Dialog) {
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.loader)
            val message = dialog.findViewById<TextView>(R.id.loaderText)
            message.text = loaderText
            dialog.show()
        }

        /**
         * Accepts only values toInt parses. "+7" is accepted, while "12.5", "" and "3000000000"
         * are rejected because they are not decimal or overflow Int.
         */
        fun isNumeric(value: String): Boolean {
            try {
                value.toInt()
            } catch (e: NumberFormatException) {
                return false
            }
            // only got here if we didn't return false
            return true
        }

        /**
         * Projects p onto the segment by treating latitude and longitude radians as flat x and y,
         * then clamps to the ends. Example: start (0,0), end (0,2) and p (1,1) give dx = 0 and u =
         * 0.5, so the result is (0,1). When start equals end, the result is a copy of start, which
         * also keeps the division below away from zero.
         */
        fun closestPointToLine(p: LatLng, start: LatLng, end: LatLng): LatLng {

            if (start == end) {
                return LatLng(start.latitude, start.longitude)
            }
            val pX: Double = Math.toRadians(p.latitude)
            val pY: Double = Math.toRadians(p.longitude)
            val startX: Double = Math.toRadians(start.latitude)
            val startY: Double = Math.toRadians(start.longitude)
            val endX: Double = Math.toRadians(end.latitude)
            val endY: Double = Math.toRadians(end.longitude)
            val dx: Double = endX - startX
            val dy: Double = endY - startY
            // u is the position of p's projection along the segment, from 0 at start to 1 at end.
            // Values outside that range clamp to the nearer end.
            val u: Double = ((pX - startX) * dx + (pY - startY) * dy) / (dx * dx + dy * dy)
            return if (u <= 0) {
                LatLng(start.latitude, start.longitude)
            } else if (u >= 1) {
                LatLng(end.latitude, end.longitude)
            } else {
                LatLng(
                    start.latitude + (end.latitude - start.latitude) * u,
                    start.longitude + u * (end.longitude - start.longitude)
                )
            }
        }

        /**
         * Uses the same flat projection as closestPointToLine to find u, then returns a
         * great-circle distance in metres. Points past either end measure to that end, and when
         * start equals end it measures to that single point.
         */
        fun distanceToLine(p: LatLng, start: LatLng, end: LatLng): Double {

            if (start == end) {
                return computeDistanceBetween(end, p)
            }
            val pX: Double = Math.toRadians(p.latitude)
            val pY: Double = Math.toRadians(p.longitude)
            val startX: Double = Math.toRadians(start.latitude)
            val startY: Double = Math.toRadians(start.longitude)
            val endX: Double = Math.toRadians(end.latitude)
            val endY: Double = Math.toRadians(end.longitude)
            val dx: Double = endX - startX
            val dy: Double = endY - startY
            val u: Double = ((pX - startX) * dx + (pY - startY) * dy) / (dx * dx + dy * dy)
            return if (u <= 0) {
                computeDistanceBetween(p, start)
            } else if (u >= 1) {
                computeDistanceBetween(p, end)
            } else {
                // Within the segment it measures between two offsets from start, p's and the
                // projection's. Example: start (0,0), end (0,2) and p (1,1) compare (1,1) with
                // (0,1), one degree of latitude apart, which is about 111195 m.
                val pOffset = LatLng(p.latitude - start.latitude, p.longitude - start.longitude)
                val projectionOffset =
                    LatLng((end.latitude - start.latitude) * u, (end.longitude - start.longitude) * u)
                computeDistanceBetween(pOffset, projectionOffset)
            }
        }

        /**
         * Scales the central angle in radians by 6371009, the mean Earth radius in metres, so
         * results are in metres.
         */
        private fun computeDistanceBetween(from: LatLng, to: LatLng): Double {
            return computeAngleBetween(from, to) * 6371009
        }

        /**
         * Converts both points to radians and returns the central angle between them.
         */
        private fun computeAngleBetween(from: LatLng, to: LatLng): Double {
            return distanceRadians(
                Math.toRadians(from.latitude), Math.toRadians(from.longitude),
                Math.toRadians(to.latitude), Math.toRadians(to.longitude)
            )
        }

        /**
         * Haversine formula: havDistance yields hav of the central angle, and arcHav turns it back
         * into an angle.
         */
        private fun distanceRadians(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            return arcHav(havDistance(lat1, lat2, lng1 - lng2))
        }

        /**
         * Inverse of hav: 2·asin(√x). Example: hav of one degree maps back to 0.017453 radians.
         */
        private fun arcHav(x: Double): Double {
            return 2 * Math.asin(Math.sqrt(x))
        }

        // hav(x) == (1 - cos(x)) / 2 == sin(x / 2)^2.
        private fun hav(x: Double): Double {
            // Squaring the half-angle sine avoids the precision loss of 1 - cos(x) for small
            // angles.
            val sinHalf = Math.sin(x * 0.5)
            return sinHalf * sinHalf
        }

        /**
         * hav(Δlat) + cos(lat1)·cos(lat2)·hav(Δlng) equals hav of the central angle. For two
         * points on the equator one degree apart, the first term is 0 and the result is hav(1°).
         */
        private fun havDistance(lat1: Double, lat2: Double, dLng: Double): Double {
            return hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2)
        }
    }


}
