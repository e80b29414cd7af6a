package be.misano.infrastructure

import android.app.Dialog
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Computes the bounding box of a route from the track points and nodes of its segments. The
 * callback gets [north latitude, east longitude, south latitude, west longitude], the two
 * corners Helper.showOfflineMapsLoader reads at indices 0-1 and 2-3, or null for a route without
 * points.
 */
internal class GetBoundsForRouteTask(private val segments: List<SegmentBetweenNodes>,
                                     private val showLoader: Boolean,
                                     private val loaderDialog: Dialog?,
                                     private val callback: (List<Double>?) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        TimeUnit.SECONDS.sleep(1)
        var bounds: List<Double>? = null

        try {
            val latitudes = ArrayList<Double>()
            val longitudes = ArrayList<Double>()
            for (segment in segments) {
                for (point in segment.track) {
                    latitudes.add(point.latitude)
                    longitudes.add(point.longitude)
                }
                // node coordinates are stored as [latitude, longitude]
                for (node in segment.nodes) {
                    latitudes.add(node.geometry.coordinates.first())
                    longitudes.add(node.geometry.coordinates.last())
                }
            }
            if (latitudes.isNotEmpty()) {
                bounds = listOf(latitudes.max(), longitudes.max(), latitudes.min(), longitudes.min())
            }
        } catch (e: Exception) {
            bounds = null
        }

        val result = bounds
        task.uiThread {
            if (showLoader) loaderDialog?.dismiss()
            callback(result)
        }
    }
}
