/*
 * Handles the outcome of an offline map download on the route details screen. The string "ok"
 * hides the download button, shows the offline-available one, sets both offline flags and shows a
 * confirmation. Any other value, including null, shows an error message instead.
 */
package be.misano

import android.view.View
import be.misano.infrastructure.Helper

class OfflineDownloadResultCallback(
        private val parent: OfflineMapsDownloadCallback
) : ((String?) -> Unit) {
    override fun invoke(result: String?) {
        if (result == "ok") {
            parent.activity.btnDownloadOfflineMaps?.visibility = View.GONE
            parent.activity.btnOfflineAvaliable?.visibility = View.VISIBLE
            parent.activity.offlineAvailable = true
            parent.activity.routeDownloaded = true
            Helper.showMessageOneButton(
                    parent.activity.getString(R.string.offline_downloaded),
                    parent.activity.getString(R.string.OK),
                    parent.activity,
                    true,
            )
        } else {
            Helper.showMessageOneButton(parent.activity.getString(R.string.errorOfflineDownload), parent.activity.getString(R.string.OK), parent.activity, true)
        }
    }
}
