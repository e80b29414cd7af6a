/*
 * Takes a list of doubles for the offline maps step; null shows an error, otherwise the offline
 * maps loader starts and its result goes to OfflineDownloadResultCallback.
 */
package be.misano

import be.misano.infrastructure.Helper

class OfflineMapsDownloadCallback(
        val activity: RouteDetailsActivity
) : ((List<Double>?) -> Unit) {
    override fun invoke(result: List<Double>?) {
        if (result == null) {
            Helper.showMessageOneButton(activity.getString(R.string.errorIOfflineMaps), activity.getString(R.string.OK), activity, true)
        } else {
            // The activity's route must be set here; a null route throws.
            Helper.showOfflineMapsLoader(result, activity.route!!, activity, false, OfflineDownloadResultCallback(this))
        }
    }
}
