package be.misano

import android.content.Intent
import be.misano.infrastructure.Helper.Companion.getLastCalculatedScore
import be.misano.infrastructure.Helper.Companion.showMessageOneButton

class NavigationActivityShowResult1Callback(val outer: NavigationActivityShowResult1): Function1<Boolean, Unit> {
    override fun invoke(res: Boolean) {
        // The score screen opens only when a score has been stored. Otherwise an error is shown
        // and this activity stays open.
        if (getLastCalculatedScore(outer.activity.applicationContext) != null) {
            outer.activity.startActivity(Intent(outer.activity,ShowScoreActivity::class.java).also {
                it.putExtra("ROUTEID", outer.activity.route!!.id)
            })
            // Finishing after starting the score screen means Back does not return to navigation.
            outer.activity.finish()
        }else {
            val errorMessage = outer.activity.getString(R.string.errorScoreCalculation)
            showMessageOneButton(errorMessage, "OK", outer.activity, true, outer.activity.isChallenge)
        }
    }
}
