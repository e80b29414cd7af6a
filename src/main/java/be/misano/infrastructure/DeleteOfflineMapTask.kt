/*
 * Deletes the Mapbox offline region that belongs to a given map name and reports success as a
 * Boolean. After a two-second wait, it lists the offline regions on the UI thread. A region
 * matches when the "Ostbelgien" string in its JSON metadata equals nameOfflineMap, and only the
 * first match is deleted. The callback gets true only when that deletion succeeds. A listing
 * error, no match, a delete error or a caught exception each give false. Before every callback,
 * the shared loaderDialog is dismissed and cleared if showLoader is set.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal class DeleteOfflineMapTask(
        private val activity: Context,
        private val nameOfflineMap: String,
        private val showLoader: Boolean,
        private val loaderDialog: Ref.ObjectRef<Dialog?>,
        private val callback: (Boolean) -> Unit

): (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {

        val countDownTime = 2L
        // Blocks the worker thread for two seconds before the Mapbox calls are scheduled.
        TimeUnit.SECONDS.sleep(countDownTime)

        try {
            // The Mapbox calls start from the UI thread. The catch below covers only exceptions
            // thrown while this block is handed over, not those thrown later inside it.
            task.uiThread {

                OfflineManager.getInstance(activity)
                        .listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                            override fun onList(offlineRegions: Array<OfflineRegion>) {
                                for (offlineRegion in offlineRegions) {
                                    val checkRegion = String(offlineRegion.metadata).run{
                                        // The metadata bytes are decoded with the default charset.
                                        // getString throws JSONException if a region's metadata
                                        // has no "Ostbelgien" key.
                                        JSONObject(this).getString("Ostbelgien")
                                    }
                                    if (nameOfflineMap ==  checkRegion) {
                                        offlineRegion.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                                            override fun onDelete() {
                                                if(showLoader){
                                                    loaderDialog.element?.dismiss()
                                                    loaderDialog.element = null
                                                }
                                                callback(true)
                                            }
                                            override fun onError(error: String) {
                                                if(showLoader){
                                                    loaderDialog.element?.dismiss()
                                                    loaderDialog.element = null
                                                }
                                                callback(false)
                                            }
                                        })
                                        // Leaving onList here stops the scan after the first match
                                        // and skips the no-match error path below.
                                        return
                                    }
                                }
                                // no region has this name: answered as a failed listing
                                onError("no region $nameOfflineMap")
                            }
                            // Shared failure path for both a failed listing and a missing region,
                            // so the caller gets false either way.
                            override fun onError(error: String) {
                                if(showLoader){
                                    loaderDialog.element?.dismiss()
                                    loaderDialog.element = null
                                }
                                callback(false)
                            }
                        })

            }
        } catch (e : Exception) {
            // Releases the loader and reports false when handing the block to the UI thread
            // throws.
            if(showLoader){
                loaderDialog.element?.dismiss()
                loaderDialog.element = null
            }
            callback(false)
        }

    }

}
