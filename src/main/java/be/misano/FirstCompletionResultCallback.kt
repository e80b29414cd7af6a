/*
 * Handles the first completion of a challenge. When the device is online it sets the last-sync
 * value to 0 and starts syncMyRoutes for the route, with FirstCompletionScoreCallback receiving
 * the calculated score.
 */
package be.misano

import be.misano.infrastructure.AsyncTasks.Companion.syncMyRoutes
import be.misano.infrastructure.Helper.Companion.isOnline
import be.misano.infrastructure.Helper.Companion.setLastSyncMyRoutes
import be.misano.infrastructure.Helper.Companion.showMessageOneButton

class FirstCompletionResultCallback (val activity: NavigationActivity): Function1<String?, Unit> {
    override fun invoke(status: String?) {
        if (isOnline(activity.applicationContext)) {
            setLastSyncMyRoutes(activity.applicationContext, 0)
            // The third argument is 1 only when status equals "withName". Null or any other status
            // gives 0. A null route throws here.
            syncMyRoutes(1,activity.route!!.id,if(status=="withName") 1 else 0,
                activity.applicationContext, activity,
                activity.getString(R.string.chCalcResult), FirstCompletionScoreCallback(this)
            )
        }else{
            // Offline, nothing is synced. This message string differs from the one
            // CompletedAgainResultCallback uses.
            val noInternet = activity.getString(R.string.noInternetChCompleted1)
            showMessageOneButton(noInternet,"OK",activity,true,activity.isChallenge)
        }
    }
}
