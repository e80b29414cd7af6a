/*
 * Acts on the answer from a dialog about one track handle. "button3" marks the handle as not
 * visited, and "button2" marks it as manually visited; each change runs only after a yes/no
 * confirmation is answered with "button1". A confirmed change updates the matching handle in the
 * activity's network data and removes or inserts the completed record in the "SavedRoutes"
 * database for the current user. It then swaps the clicked marker's icon. A null result or any
 * other button does nothing.
 */
package be.misano

import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.InputDialogResult
import be.misano.infrastructure.TrackHandle

import java.util.Date

class TrackHandleDialogListener(private val activity: RouteplannerActivity, private val chosenTh: TrackHandle) : (InputDialogResult?) -> Unit {
    override fun invoke(result: InputDialogResult?) {

        if (result?.buttonSource == "button3") { //reset trackhandle to untracked

            Helper.showMessageTwoButtons(activity.getString(R.string.routeplanner_40),
                    activity.getString(R.string.rtpJa),
                    activity.getString(R.string.rtpNee), activity,
                    false) { buttonSource ->

                if (buttonSource == "button1") {

                    // Starts as the chosen handle and is swapped for the equal list element, so
                    // the database gets the updated fields. If nothing matches, the unchanged
                    // chosen handle is used.
                    var th = chosenTh

                    // Update local trackhandle
                    for (trackhandle in activity.networkData?.trackHandles!!) {
                        if (trackhandle == th) {
                            trackhandle.visited = 0
                            // Must run before dateVisited is overwritten on the next line, or the
                            // previous visit date would be lost.
                            trackhandle.oldDateVisited = th.dateVisited //remember previous visit
                            trackhandle.dateVisited = Date() //remember current date
                            trackhandle.synced = 0
                            th = trackhandle
                            break
                        }
                    }

                    // Each confirmation opens its own connection and closes it right after the
                    // single write.
                    val dbHelper = DbHelper(activity.applicationContext, "SavedRoutes")
                    dbHelper.openOrCreateDb()

                    // Remove from locally saved list of completed trackhandles
                    dbHelper.deleteCompletedTrackHandle(th, activity.userData!!.id)

                    dbHelper.close()

                    // Update layer on map to "not visited"
                    activity.clickedTrackHandle?.icon = activity.trackhandle_not_done
                }
            }
        } else if (result?.buttonSource == "button2") {

            Helper.showMessageTwoButtons(activity.getString(R.string.routeplanner_40),
                    activity.getString(R.string.rtpJa),
                    activity.getString(R.string.rtpNee), activity,
                    false) { buttonSource ->

                if (buttonSource == "button1") {

                    // Same lookup as above: the database then receives the list element carrying
                    // the new visited state.
                    var th = chosenTh

                    // Update local trackhandle
                    for (trackhandle in activity.networkData?.trackHandles!!) {
                        if (trackhandle == th) {
                            trackhandle.visited = 1
                            trackhandle.dateVisited = Date()
                            trackhandle.synced = 0
                            // Clears any deleted flag, so a handle that was removed earlier counts
                            // as completed again.
                            trackhandle.deleted = 0
                            trackhandle.mode = "m" // manual
                            th = trackhandle
                            break
                        }
                    }

                    val dbHelper = DbHelper(activity.applicationContext, "SavedRoutes")
                    dbHelper.openOrCreateDb()

                    // Save as locally completed trackhandle
                    dbHelper.insertCompletedTrackHandle(th, activity.userData!!.id)

                    dbHelper.close()

                    // Update icon on marker on map
                    activity.clickedTrackHandle?.icon = activity.trackhandle_done
                }
            }
        }
    }
}
