/*
 * Handles a challenge that was completed again. When the device is online it sets the last-sync
 * value to 0 and starts syncMyRoutes for the activity's route, with CompletedAgainScoreCallback
 * receiving the calculated score. When offline it only shows a one-button message.
 */
package be.misano

import be.misano.infrastructure.AsyncTasks.Companion.syncMyRoutes
import be.misano.infrastructure.Helper.Companion.isOnline
import be.misano.infrastructure.Helper.Companion.setLastSyncMyRoutes
import be.misano.infrastructure.Helper.Companion.showMessageOneButton

class CompletedAgainResultCallback(val activity: NavigationActivity): Function1<String?, Unit> {
    override fun invoke(status: String?) {
        if (isOnline(activity.applicationContext)) {
            setLastSyncMyRoutes(activity.applicationContext, 0)
            // The third argument is always -1 here. FirstCompletionResultCallback instead passes 1
            // or 0 depending on the status. Throws if route is null.
            syncMyRoutes(1,activity.route!!.id,-1,
                activity.applicationContext, activity,
                activity.getString(R.string.chCalcResult), CompletedAgainScoreCallback(this)
            )
        }else{
            // Offline nothing is synced, and the user sees the noInternetChCompleted2 text.
            val noInternet = activity.getString(R.string.noInternetChCompleted2)
            showMessageOneButton(noInternet, "OK", activity,true,activity.isChallenge)
        }
    }
}
