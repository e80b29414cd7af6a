/*
 * Handles the result of a score calculation for a first completion. The Boolean argument is not
 * read. With a stored score, it opens ShowScoreActivity and marks the route completed. It then
 * writes the challenge group to the SavedRoutes database under the user's id and swaps in the
 * group returned by setNewActivatedChallenge. Finally it looks the route up again in that group
 * and finishes. Without a stored score, only the error message is shown.
 */
package be.misano

import android.content.Intent
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper.Companion.getLastCalculatedScore
import be.misano.infrastructure.Helper.Companion.getRouteInChallengeGroup
import be.misano.infrastructure.Helper.Companion.setNewActivatedChallenge
import be.misano.infrastructure.Helper.Companion.showMessageOneButton

class FirstCompletionScoreCallback(val resultCallback: FirstCompletionResultCallback): Function1<Boolean, Unit> {
    override fun invoke(res: Boolean) {
        if (getLastCalculatedScore(resultCallback.activity.applicationContext) != null) {
            resultCallback.activity.startActivity(
                Intent(resultCallback.activity, ShowScoreActivity::class.java).also {
                    it.putExtra("ROUTEID", resultCallback.activity.route!!.id)
                })
            // Set before updateChallengeGroup writes the group, and before route is replaced
            // below.
            resultCallback.activity.route!!.completed = 1
            val db = DbHelper(resultCallback.activity.applicationContext, "SavedRoutes")
            db.openOrCreateDb()
            db.updateChallengeGroup(resultCallback.activity.group!!, resultCallback.activity.group!!.id, resultCallback.activity.userData!!.id)
            // The database is closed before setNewActivatedChallenge runs, which gets the
            // application context instead of this connection.
            db.close()
            // Replaces group with the newly activated one. Needs group and userData to be non-null,
            // or it throws.
            resultCallback.activity.group = setNewActivatedChallenge(
                resultCallback.activity.group!!.id,
                resultCallback.activity.userData!!.id,
                resultCallback.activity.applicationContext
            )
            // route becomes what getRouteInChallengeGroup finds for the same id in the new group;
            // group!! throws if that group is null.
            resultCallback.activity.route =
                getRouteInChallengeGroup(resultCallback.activity.group!!, resultCallback.activity.route!!.id)
            resultCallback.activity.finish()
        } else {
            val errorMessage = resultCallback.activity.getString(R.string.errorScoreCalculation)
            showMessageOneButton(errorMessage, "OK", resultCallback.activity, true, resultCallback.activity.isChallenge)
        }
    }
}
