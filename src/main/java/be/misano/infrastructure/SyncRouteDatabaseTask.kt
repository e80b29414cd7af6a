package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import be.misano.singletons.NodesAndTracks
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Checks the online version of the route network database and downloads it when it differs
 * from the stored one. The callback gets "dbcheckOK" when the latest network is in place,
 * "noConnection" when offline, "noOnlineDatabaseFound" when no version is online and
 * "noOfflineDatabaseFound" when the download or its check failed.
 */
internal class SyncRouteDatabaseTask(private val context: Context,
                                     private val showLoader: Boolean,
                                     private val loaderDialog: Dialog?,
                                     private val callback: (String) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        TimeUnit.SECONDS.sleep(1)
        var result: String

        try {
            if (!Helper.isOnline(context)) {
                result = "noConnection"
            } else {
                val latestVersion = Helper.getLatestDbVersion()
                val currentVersion = Helper.getCurrentDbVersion(context)
                if (latestVersion == "0") {
                    result = "noOnlineDatabaseFound"
                } else if (Helper.downloadLatestDb(context, latestVersion, currentVersion)) {
                    // A new network replaces the cached nodes and tracks of the old one.
                    if (latestVersion != currentVersion) {
                        NodesAndTracks.nodes = null
                        NodesAndTracks.tracks = null
                    }
                    result = "dbcheckOK"
                } else {
                    result = "noOfflineDatabaseFound"
                }
            }
        } catch (e: Exception) {
            result = "noOnlineDatabaseFound"
        }

        val finalResult = result
        task.uiThread {
            if (showLoader) loaderDialog?.dismiss()
            callback(finalResult)
        }
    }
}
