/*
 * Handles taps on challenge markers. It reads an item id from the symbol's JSON data, looks the
 * item up in the activity's route, and then takes one of three paths. A completed item shows a
 * message, or reopens the video screen for type 3 or 8. An item that is not near, for a user
 * without the exemption, gets a warning naming its rank. Otherwise an instruction dialog is shown,
 * and its OK callback launches the screen for the item's typeId, always passing the same three
 * extras and request code 1001.
 */
package be.misano

import android.content.Intent
import be.misano.infrastructure.Helper
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol

internal class ChallengeClickListener(private val activity: NavigationActivity) : OnSymbolClickListener {

    override fun onAnnotationClick(symbol: Symbol): Boolean {
        // The symbol data must be a JSON primitive holding an int; if it is null, the non-null
        // assertion on the next line throws.
        val chItemId = symbol.data?.asJsonPrimitive?.asInt
        // chItem is null when the id is not among the route's items; route itself must already be
        // loaded.
        val chItem = Helper.getChallengeItemInRoute(activity.route!!, chItemId!!)
        // nearChallenges holds the ids the activity currently treats as within reach.
        val nearBool = activity.nearChallenges.contains(chItemId)
        if (chItem != null && chItem.completed == 1) {
            // Types 3 and 8 are the same two types sent to ChallengeVideoActivity below, so a
            // completed video item is reopened instead of only showing a message.
            if (chItem.typeId != 8 && chItem.typeId != 3) {
                val message = activity.getString(R.string.chCompletedMessage)
                Helper.showMessageOneButtonWithCallback(message, "OK", activity, false, activity.isChallenge) {
                }
            } else {
                val intent = Intent(activity, ChallengeVideoActivity::class.java)
                intent.putExtra("ROUTEID", activity.route!!.id)
                intent.putExtra("CHALLENGEITEMID", chItemId)
                intent.putExtra("SYMBOLID", symbol.id)
                // Request code 1001 lets the activity recognise this result in its
                // onActivityResult.
                activity.startActivityForResult(intent, 1001)
            }
        // Users 1 and 169530 skip the distance check
        } else if (!nearBool && activity.navUserId != 1 && activity.navUserId != 169530) {
            val chItem = Helper.getChallengeItemInRoute(activity.route!!, chItemId)
            val messageFormat = activity.getString(R.string.notNearChallenge)
            // The rank is inserted as text into the format string; rank 4 becomes "4".
            val message = String.format(messageFormat, chItem!!.rank.toString())
            Helper.showMessageOneButton(message, "OK", activity, true, activity.isChallenge)
        } else {
            // At this point chItem and questionNl must be non-null or the assertions throw. A
            // question containing this marker is locked until some item of typeId 10 has
            // pointsScored above 0.
            if (chItem!!.questionNl!!.contains("+5555555+")) {
                val items = activity.route!!.items!!.filter { ci -> ci.typeId == 10 && ci.pointsScored > 0 }
                if (items.count() < 1) {
                    val message = activity.getString(R.string.letterNotOpen)
                    Helper.showMessageOneButton(message, "OK", activity, true, activity.isChallenge)
                    // Returning early skips the instruction dialog, so no challenge screen opens.
                    return true
                }
            }
            val message = activity.getString(R.string.chInstructCh)
            // Nothing is launched until the user presses OK in this dialog.
            Helper.showMessageOneButtonWithCallback(message, "OK", activity, true, activity.isChallenge) {
                // Set before the type checks, so it becomes true even for a typeId that matches
                // none of the branches below (for example 5) and launches nothing.
                activity.challengeIsOpen = true
                if (chItem != null && chItem.typeId == 1) {
                    val intent = Intent(activity, ChallengeType1Activity::class.java)
                    intent.putExtra("ROUTEID", activity.route!!.id)
                    intent.putExtra("CHALLENGEITEMID", chItemId)
                    intent.putExtra("SYMBOLID", symbol.id)
                    activity.startActivityForResult(intent, 1001)
                }
                if (chItem != null && chItem.typeId == 2) {
                    val intent = Intent(activity, ChallengeType2Activity::class.java)
                    intent.putExtra("ROUTEID", activity.route!!.id)
                    intent.putExtra("CHALLENGEITEMID", chItemId)
                    intent.putExtra("SYMBOLID", symbol.id)
                    activity.startActivityForResult(intent, 1001)
                }
                if (chItem != null && chItem.typeId == 3) {
                    val intent = Intent(activity, ChallengeVideoActivity::class.java)
                    intent.putExtra("ROUTEID", activity.route!!.id)
                    intent.putExtra("CHALLENGEITEMID", chItemId)
                    intent.putExtra("SYMBOLID", symbol.id)
                    activity.startActivityForResult(intent, 1001)
                }
                if (chItem != null && chItem.typeId == 4) {
                    val intent = Intent(activity, ChallengeType4Activity::class.java)
                    intent.putExtra("ROUTEID", activity.route!!.id)
                    intent.putExtra("CHALLENGEITEMID", chItemId)
                    intent.putExtra("SYMBOLID", symbol.id)
                    activity.startActivityForResult(intent, 1001)
                }
                if (chItem != null && chItem.typeId == 6) {
                    val intent = Intent(activity, ChallengeType6Activity::class.java)
                    intent.putExtra("ROUTEID", activity.route!!.id)
                    intent.putExtra("CHALLENGEITEMID", chItemId)
                    intent.putExtra("SYMBOLID", symbol.id)
                    activity.startActivityForResult(intent, 1001)
                }
                if (chItem != null && chItem.typeId == 7) {
                    val intent = Intent(activity, ChallengeType7Activity::class.java)
                    intent.putExtra("ROUTEID", activity.route!!.id)
                    intent.putExtra("CHALLENGEITEMID", chItemId)
                    intent.putExtra("SYMBOLID", symbol.id)
                    activity.startActivityForResult(intent, 1001)
                }
                if (chItem != null && chItem.typeId == 8) {
                    val intent = Intent(activity, ChallengeVideoActivity::class.java)
                    intent.putExtra("ROUTEID", activity.route!!.id)
                    intent.putExtra("CHALLENGEITEMID", chItemId)
                    intent.putExtra("SYMBOLID", symbol.id)
                    activity.startActivityForResult(intent, 1001)
                }
                if (chItem != null && chItem.typeId == 9) {
                    val intent = Intent(activity, ChallengeType9Activity::class.java)
                    intent.putExtra("ROUTEID", activity.route!!.id)
                    intent.putExtra("CHALLENGEITEMID", chItemId)
                    intent.putExtra("SYMBOLID", symbol.id)
                    activity.startActivityForResult(intent, 1001)
                }
            }
        }
        // Returning true marks the click as handled in every path.
        return true
    }
}
