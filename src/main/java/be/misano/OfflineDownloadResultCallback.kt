package be.misano

import android.view.View
import be.misano.infrastructure.Helper

class OfflineDownloadResultCallback(
        private val callback: OfflineMapsDownloadCallback
) : ((String?) -> Unit) {
    /**
     * Only the exact string "ok" counts as success. Any other value shows the download error.
     */
    override fun invoke(result: String?) {
        if (result == "ok") {
            // Swaps the download button for the "available" indicator and sets both flags so the
            // activity sees the route as stored offline.
            callback.activity.btnDownloadOfflineMaps?.visibility = View.GONE
            callback.activity.btnOfflineAvaliable?.visibility = View.VISIBLE
            callback.activity.offlineAvailable = true
            callback.activity.routeDownloaded = true
            Helper.showMessageOneButton(
                    callback.activity.getString(R.string.offline_downloaded),
                    callback.activity.getString(R.string.OK),
                    callback.activity,
                    true,
            )
        } else {
            Helper.showMessageOneButton(callback.activity.getString(R.string.errorOfflineDownload), callback.activity.getString(R.string.OK), callback.activity, true)
        }
    }
}
