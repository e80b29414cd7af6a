package be.misano

import android.content.Intent
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper.Companion.getLastCalculatedScore
import be.misano.infrastructure.Helper.Companion.getRouteInChallengeGroup
import be.misano.infrastructure.Helper.Companion.setNewActivatedChallenge
import be.misano.infrastructure.Helper.Companion.showMessageOneButton

class NavigationActivityShowResult2Callback(val outer: NavigationActivityShowResult2): Function1<Boolean, Unit> {
    override fun invoke(res: Boolean) {
        // Order matters here: start the score screen, mark the route completed, save the group,
        // activate the next challenge, re-read the route, then finish.
        if (getLastCalculatedScore(outer.activity.applicationContext) != null) {
            outer.activity.startActivity(
                Intent(outer.activity, ShowScoreActivity::class.java).also {
                    it.putExtra("ROUTEID", outer.activity.route!!.id)
                })
            outer.activity.route!!.completed = 1
            // The database is opened just for this update and closed right after it.
            val db = DbHelper(outer.activity.applicationContext, "SavedRoutes")
            db.openOrCreateDb()
            db.updateChallengeGroup(outer.activity.group!!, outer.activity.group!!.id, outer.activity.userData!!.id)
            db.close()
            // Replaces group with the newly activated one. Needs group and userData to be non-null,
            // or it throws.
            outer.activity.group = setNewActivatedChallenge(
                outer.activity.group!!.id,
                outer.activity.userData!!.id,
                outer.activity.applicationContext
            )
            // The route is looked up again by the same id inside the new group.
            outer.activity.route =
                getRouteInChallengeGroup(outer.activity.group!!, outer.activity.route!!.id)
            outer.activity.finish()
        } else {
            val errorMessage = outer.activity.getString(R.string.errorScoreCalculation)
            showMessageOneButton(errorMessage, "OK", outer.activity, true, outer.activity.isChallenge)
        }
    }
}
