package be.misano.infrastructure

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView

import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus

/**
 * Downloads the offline region Helper.showOfflineMapsLoader creates, shows its progress in the
 * loader dialog, then closes the dialog and answers "ok" when the download is complete or
 * "error" when it fails. closed keeps the callback from being answered twice.
 */
class OfflineMapsLoaderCallback(
    private var closed: Boolean,
    private val progressBar: ProgressBar?,
    private val textProgress: TextView?,
    private val dialog: Dialog?,
    private val callback: (result: String?) -> Unit
) : OfflineManager.CreateOfflineRegionCallback {

    override fun onCreate(offlineRegion: OfflineRegion) {
        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
        offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                // The required count is an estimate until the download is complete.
                val percentage = if (status.requiredResourceCount > 0)
                    (100.0 * status.completedResourceCount / status.requiredResourceCount).toInt() else 0
                progressBar?.progress = percentage
                textProgress?.text = "$percentage %"
                if (status.isComplete) {
                    offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    finish("ok")
                }
            }

            override fun onError(error: OfflineRegionError) {
                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                finish("error")
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) {
                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                finish("error")
            }
        })
    }

    override fun onError(error: String) {
        finish("error")
    }

    private fun finish(result: String) {
        if (closed) return
        closed = true
        dialog?.dismiss()
        callback(result)
    }
}
