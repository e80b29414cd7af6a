package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Syncs the user's data with the web service when routes (needsSync) or POIs (needPoiSynced) are
 * due. It sends the stored user, the local routes including deleted ones and the visited tracks,
 * and stores what comes back: the user, the routes (only when needsSync), the POIs of every POI
 * group and type (only when needPoiSynced), visited tracks not yet known here, the challenge
 * groups not yet downloaded, with a newer version or another activation, and, with calcScore 1, the score calculated
 * for scoreForChallengeId. The callback gets true when the sync succeeded.
 */
internal class SyncMyRoutesTask(private val needsSync: Boolean,
                                private val context: Context,
                                private val isUpdated: Boolean,
                                private val localRoutes: List<LocalSavedRoute>?,
                                private val dbHelper: DbHelper,
                                private val calcScore: Int,
                                private val scoreForChallengeId: Int,
                                private val showNameInRanking: Int,
                                private val needPoiSynced: Boolean,
                                private val loaderDialog: Dialog?,
                                private val callback: (Boolean) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        var updated = isUpdated
        var lastCalculatedScore: ChallengeLastCalculatedScore? = null

        if ((needsSync || needPoiSynced) && Helper.isOnline(context)) {
            TimeUnit.SECONDS.sleep(1)
            try {
                val gson = Gson()
                val user = Helper.getUserData(context)!!
                dbHelper.openOrCreateDb()
                val visitedTracks = dbHelper.getAllCompletedTrackHandles(true, user.id) ?: ArrayList()
                // The completed items of the active challenge groups, sent as DownloadChallengeTask
                // sends them: the service calculates the score from them.
                val challengeSessions = dbHelper.getActivatedChallengesForUser(user.id).flatMap { it.challenges ?: ArrayList() }.map { challenge ->
                    ChallengeSession().also { session ->
                        session.challengeId = challenge.id
                        session.userId = user.id
                        session.items = challenge.items!!.filter { it.completed == 1 }.map { item ->
                            ChallengeSessionItem().also {
                                it.challengeItemId = item.id
                                it.pointsScored = item.pointsScored
                                it.challengeCompletedTimeStamp = item.challengeCompletedTimeStamp
                                it.secsToComplete = item.secsToComplete
                                it.completed = 1
                            }
                        }.toMutableList()
                    }
                }.filter { it.items!!.size > 0 }
                dbHelper.close()

                val url = URL("https://api.routes.example/" + Helper.getLanguage(context) + "/0/none/webservices/SyncMobileUserVfWk")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(ResultCode.SECURITY_KEY, "UTF-8") + "&"
                        + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("wk", "UTF-8") + "&"
                        + URLEncoder.encode("userdata", "UTF-8") + "=" + URLEncoder.encode(gson.toJson(user), "UTF-8") + "&"
                        + URLEncoder.encode("localsavedroutes", "UTF-8") + "=" + URLEncoder.encode(gson.toJson(localRoutes ?: ArrayList<LocalSavedRoute>()), "UTF-8") + "&"
                        + URLEncoder.encode("visitedtracks", "UTF-8") + "=" + URLEncoder.encode(gson.toJson(visitedTracks), "UTF-8") + "&"
                        + URLEncoder.encode("challengeSessions", "UTF-8") + "=" + URLEncoder.encode(gson.toJson(challengeSessions), "UTF-8") + "&"
                        + URLEncoder.encode("needsSync", "UTF-8") + "=" + URLEncoder.encode(if (needsSync) "1" else "0", "UTF-8") + "&"
                        + URLEncoder.encode("needPoiSynced", "UTF-8") + "=" + URLEncoder.encode(if (needPoiSynced) "1" else "0", "UTF-8") + "&"
                        + URLEncoder.encode("calcScore", "UTF-8") + "=" + URLEncoder.encode(calcScore.toString(), "UTF-8") + "&"
                        + URLEncoder.encode("scoreForChallengeId", "UTF-8") + "=" + URLEncoder.encode(scoreForChallengeId.toString(), "UTF-8") + "&"
                        + URLEncoder.encode("showNameInRanking", "UTF-8") + "=" + URLEncoder.encode(showNameInRanking.toString(), "UTF-8"))
                writer.flush()

                if (conn.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val json = StringBuilder()
                    var line: String? = reader.readLine()
                    while (line != null) {
                        json.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    val syncResult = gson.fromJson(json.toString(), SyncResultAppVfWk::class.java)!!
                    val now = System.currentTimeMillis()

                    if (syncResult.user != null) {
                        Helper.saveUserData(context, gson.toJson(syncResult.user))
                    }

                    dbHelper.openOrCreateDb()
                    if (needsSync && syncResult.localsavedroutes != null) {
                        dbHelper.emptyMyRoutes()
                        dbHelper.insertAllMyRoutes(syncResult.localsavedroutes!!)
                        Helper.setLastSyncMyRoutes(context, now)
                    }

                    // Each POI type of each POI group carries its POIs; the group and type give
                    // the POI its group, type, icon id and order.
                    val poiGroups = JsonParser.parseString(json.toString()).asJsonObject.getAsJsonArray("poigroups")
                    if (needPoiSynced && poiGroups != null) {
                        val pois = ArrayList<Poi>()
                        for (groupElement in poiGroups) {
                            val group = gson.fromJson(groupElement, PoiGroupVfWk::class.java)
                            val types = groupElement.asJsonObject.getAsJsonArray("poiTypes") ?: continue
                            for (typeElement in types) {
                                val type = gson.fromJson(typeElement, PoiTypeVfWk::class.java)
                                val poisOfType = typeElement.asJsonObject.getAsJsonArray("pois") ?: continue
                                for (poiElement in poisOfType) {
                                    val poi = gson.fromJson(poiElement, Poi::class.java)
                                    poi.poigroup = group.name
                                    poi.poitype = type.name
                                    poi.type_id = type.id
                                    poi.group_order = group.ranking
                                    pois.add(poi)
                                }
                            }
                        }
                        dbHelper.emptyPoi()
                        if (dbHelper.insertAllPoi(pois) > 0) {
                            Helper.setLastSyncPoi(context, now)
                        }
                    }

                    // Visits registered here stay; visits known only to the service are added.
                    val newVisitedTracks = syncResult.visitedTracks?.filter { trackHandle -> !visitedTracks.contains(trackHandle) }
                    if (!newVisitedTracks.isNullOrEmpty()) {
                        dbHelper.insertAllCompletedTrackHandles(newVisitedTracks, user.id)
                    }

                    // A group activated or deactivated on the service is stored again as it is sent.
                    val storedGroups = dbHelper.getAllChallengeGroupsForSync(user.id)
                    val groupsToDownload = syncResult.challenges?.filter { group ->
                        !dbHelper.challengeGroupExists(group.id, user.id) || Helper.getVersionChallengeDataFolder(group.id, context) < group.version
                            || storedGroups.any { it.id == group.id && it.active != group.active }
                    }
                    dbHelper.close()
                    // Downloads the media of each group and stores the group for this user.
                    for (group in groupsToDownload ?: ArrayList()) {
                        Helper.downloadAndUnzipChallengeGroup(context, group.id, group, user.id)
                    }

                    lastCalculatedScore = syncResult.lastCalculatedScore
                    updated = true
                }
            } catch (e: Exception) {
                // offline, refused or unreadable: the local data stays as it is
            }
        }

        // A score from an earlier sync must not be shown for this challenge.
        if (calcScore == 1) {
            Helper.saveLastCalculatedScore(context, Gson().toJson(lastCalculatedScore))
        }

        val result = updated
        task.uiThread {
            loaderDialog?.dismiss()
            callback(result)
        }
    }
}
