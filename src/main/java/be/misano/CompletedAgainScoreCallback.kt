/*
 * Handles the result of a score calculation for a route completed before. The Boolean it receives
 * is not read. If a last calculated score is stored, it opens ShowScoreActivity for the route and
 * finishes the activity; otherwise it shows the score error message.
 */
package be.misano

import android.content.Intent
import be.misano.infrastructure.Helper.Companion.getLastCalculatedScore
import be.misano.infrastructure.Helper.Companion.showMessageOneButton

class CompletedAgainScoreCallback(val resultCallback: CompletedAgainResultCallback): Function1<Boolean, Unit> {
    override fun invoke(res: Boolean) {
        if (getLastCalculatedScore(resultCallback.activity.applicationContext) != null) {
            resultCallback.activity.startActivity(Intent(resultCallback.activity,ShowScoreActivity::class.java).also {
                // route must be non-null here, or !! throws before the activity starts.
                it.putExtra("ROUTEID", resultCallback.activity.route!!.id)
            })
            resultCallback.activity.finish()
        }else {
            val errorMessage = resultCallback.activity.getString(R.string.errorScoreCalculation)
            showMessageOneButton(errorMessage, "OK", resultCallback.activity, true, resultCallback.activity.isChallenge)
        }
    }
}
