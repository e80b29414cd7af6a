/*
 * Handles toolbar menu clicks for RouteplannerActivity by reading and acting on that activity's
 * shared state: clickedNodes, addedSegments, nodeListString, totalDistance and the POI dialog.
 * Search and settings open other screens for a result. Saving and navigation first show an input
 * dialog. Once confirmed, they pass addedSegments and the typed title to AsyncTasks.saveRoute,
 * whose callback reacts to either a saved route or null. Sharing checks connectivity and asks for
 * confirmation. It then calls AsyncTasks.shareRoute and opens ShareActivity with the result
 * serialized as JSON.
 */
package be.misano

import android.content.Intent
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Helper
import be.misano.infrastructure.LocalSavedRoute
import be.misano.infrastructure.ShareResult
import com.google.gson.Gson

class RouteplannerMenuItemClickListener(private val activity: RouteplannerActivity): Toolbar.OnMenuItemClickListener
{
    // Returns true on every path, including unknown ids and the offline early return, so every
    // click is reported as handled; a null item matches no branch and does nothing.
    override fun onMenuItemClick(item: MenuItem?): Boolean
    {
        when (item?.itemId) {
            R.id.searchPlace -> {
                val intent = Intent(activity, SearchPlaceActivity::class.java)
                // Started for a result with request code 1000, so the chosen place comes back
                // through the activity's onActivityResult under that code.
                activity.startActivityForResult(intent, 1000)
            }
            R.id.poi -> {
                // dialogPoi is force-unwrapped, so whenever showPoiOnMap is true the dialog must
                // already exist or this line throws.
                if(activity.showPoiOnMap){
                    activity.dialogPoi!!.show()
                    //keeps the dialog open until the user makes a choice
                    activity.dialogPoi!!.setCanceledOnTouchOutside(false)
                    activity.dialogPoi!!.setCancelable(false)
                }
                else{
                    val noPoiMessage = activity.getString(R.string.noPoiError)
                     Helper.showMessageOneButton(noPoiMessage, "OK", activity, true)
                }
            }
            R.id.saveRoute -> {
                // A route needs at least two clicked nodes; with zero or one the user only gets a
                // hint and nothing is saved.
                if(activity.clickedNodes.size < 2){
                    val msg = activity.getString(R.string.route_uitstippelen)
                    Helper.showMessageOneButton(msg, "OK", activity, true)
                }
                else {
                    val message = activity.getString(R.string.saveRouteConfirm)
                    val button1_txt = activity.getString(R.string.rtpLoopCancel)
                    val button2_txt = activity.getString(R.string.ga_verder)

                    // The lambda runs when the dialog closes; only the "button2" source (the
                    // continue button) triggers a save, so cancelling leaves the route unsaved.
                    Helper.showSaveRouteDialog(
                        message,
                        button1_txt,
                        button2_txt,
                        activity,
                        false
                    ) { inputDialogResult ->
                        if (inputDialogResult.buttonSource == "button2") {
                           //The user has confirmed with Doorgaan

                            val segments = activity.addedSegments
                            val title = inputDialogResult.inputValue
                            val ctx = activity.applicationContext
                            // Receives the stored route on success or null on failure; in both
                            // cases the user stays in the planner and gets a one-button message.
                            val func = { route: LocalSavedRoute? ->
                                if (route != null) {
                                    val s = activity.getString(R.string.okSaveRouteHike)
                                    Helper.showMessageOneButton(s, "OK", activity, true)

                                } else {
                                    val s = activity.getString(R.string.errorSaveRoute)
                                    Helper.showMessageOneButton(s, "OK", activity, true)
                                }
                            }
                            val msg = activity.getString(R.string.saveroutestate)
                            // Passes the loader text so a progress message is shown while saving,
                            // then calls func with the outcome.
                            AsyncTasks.saveRoute(segments, title, ctx, activity, true, loaderText = msg, func)

                        }
                    }
                }
            }
            R.id.navigationMode -> {
                // The subscription screen opens only when the user has no subscription and the
                // route has no unsigned nodes. For example, a non-subscriber whose route contains
                // an unsigned node skips this branch and continues to the save-and-navigate flow.
                if (!Helper.hasSubscription(activity.applicationContext) && !Helper.routeHasUnsignedNodes(activity.addedSegments)) {
                    val intent = Intent(activity, NoSubscriptionActivity::class.java)
                    // These three extras fill the title and texts of NoSubscriptionActivity; no
                    // node-count check happens on this path.
                    intent.putExtra("TITLESCREEN", activity.getString(R.string.prTitle))
                    intent.putExtra("TITLE", activity.getString(R.string.navAbo1))
                    intent.putExtra("SUBTITLE", activity.getString(R.string.navAbo2))

                    activity.startActivity(intent)
                }
                else {
                    if (activity.clickedNodes.size < 2) {
                        val msg = activity.getString(R.string.route_uitstippelen)
                        Helper.showMessageOneButton(msg, "OK", activity, true)
                    } else {
                        val message = activity.getString(R.string.saveNavigation)
                        val button1_txt = activity.getString(R.string.rtpLoopCancel)
                        val button2_txt = activity.getString(R.string.ga_verder)

                        Helper.showSaveRouteDialog(
                            message,
                            button1_txt,
                            button2_txt,
                            activity,
                            false
                        ) { inputDialogResult ->
                            if (inputDialogResult.buttonSource == "button2") {
                                //The user has confirmed with Doorgaan

                                val segments = activity.addedSegments
                                val title = inputDialogResult.inputValue
                                val ctx = activity.applicationContext
                                // On success the new route's id opens RouteDetailsActivity tagged
                                // with source "routeplanner", and the planner finishes so Back
                                // does not return to it; null shows an error and keeps the planner
                                // open.
                                val func = { route: LocalSavedRoute? ->
                                    if (route != null) {

                                        val intent = Intent(activity, RouteDetailsActivity::class.java)
                                        intent.putExtra("routeId", route.id)
                                        intent.putExtra("source", "routeplanner")
                                        activity.startActivity(intent)
                                        activity.finish()
                                    }else {
                                        val errorMsg = activity.getString(R.string.errorSaveRoute)
                                        Helper.showMessageOneButton(errorMsg, "OK", activity, true)
                                    }
                                }
                                val msg = activity.getString(R.string.saveroutestate)
                                AsyncTasks.saveRoute(segments, title, ctx, activity, true, loaderText = msg, func)

                            }
                        }
                    }
                }
            }
            R.id.shareRoute -> {
                if(activity.clickedNodes.size < 2){
                    val msg = activity.getString(R.string.route_uitstippelen)
                    Helper.showMessageOneButton(msg, "OK", activity,  true)

                }
                else{
                    val applicationContext = activity.applicationContext
                    // Sharing needs the network, so an offline device gets a message and the
                    // handler returns before any confirmation dialog is shown.
                    if(!Helper.isOnline(applicationContext)){
                        val offlineMess = activity.getString(R.string.shareNotOnline)
                        val oneButtonText = activity.getString(R.string.OK)
                        Helper.showMessageOneButton(offlineMess, oneButtonText, activity, true)
                        return true
                    }

                    val wantToFinalize = activity.getString(R.string.wantToShare)
                    val yes = activity.getString(R.string.rtpJa)
                    val no = activity.getString(R.string.rtpNee)


                    // "button1" is the first button, labelled yes; choosing no closes the dialog
                    // without sharing anything.
                    Helper.showMessageTwoButtons(wantToFinalize, yes,no, activity, false){clickedButton ->  if(clickedButton == "button1"){
                        val nodeList = activity.nodeListString
                        val distance = activity.totalDistance
                        val ctx = activity.applicationContext
                        val safeDismissMessage = activity.getString(R.string.shareRoute)
                        // Called by shareRoute with the share outcome; null means the share failed
                        // and only an error message is shown.
                        val func = { result: ShareResult? ->
                            if(result != null){
                                val shareActivityIntent = Intent(activity, ShareActivity::class.java)
                                val gson = Gson()
                                // The ShareResult travels as a Gson JSON string under
                                // "routeShare", so ShareActivity has to deserialize it back.
                                shareActivityIntent.putExtra("routeShare", gson.toJson(result))

                                val startNode = activity.clickedNodes.first()
                                val firstPartTitle = startNode.properties.region
                                // The distance is formatted to one decimal and any locale comma is
                                // replaced by a dot. For example, region "Kempen" with 12.345 km
                                // gives "Kempen - 12.3 km", even where the locale would print
                                // "12,3".
                                val sharedTitle = firstPartTitle + " - " + (String.format("%.1f", distance)).replace(",", ".")  + " km"

                                shareActivityIntent.putExtra("title", sharedTitle)
                                activity.startActivity(shareActivityIntent)

                            }
                            else{
                                val errorMess = activity.getString(R.string.shareRouteError)
                                val oneButton = activity.getString(R.string.OK)
                                Helper.showMessageOneButton(errorMess, oneButton, activity, true)
                            }
                        }
                        // groupId and userId are fixed literals here; nodeList and distance were
                        // captured when the user confirmed, not when the menu was opened.
                        AsyncTasks.shareRoute(groupId = 1, userId = 2, nodeList = nodeList, distance, ctx, activity, showLoader = true, loaderText = safeDismissMessage, func)
                    } }
                }
            }
            R.id.settings -> {
                val intent = Intent(activity, RouteplannerSettingsActivity::class.java)
                // Settings opens for a result with request code 23, so any changed settings reach
                // the activity through onActivityResult under that code.
                activity.startActivityForResult(intent, 23)
            }
        }
        return true
    }
}
