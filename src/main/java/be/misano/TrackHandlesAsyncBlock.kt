/*
 * Anko async block that adds one map marker for each track handle in the activity's networkData.
 * It reads the list when invoked, then creates every symbol inside uiThread. The icon shows
 * whether the handle was visited. The handle itself is stored as JSON in the symbol, for
 * TrackHandleClickListener to read back.
 */
package be.misano

import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class TrackHandlesAsyncBlock(private val activity: NavigationActivity) : (AnkoAsyncContext<NavigationActivity>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<NavigationActivity>) {
        // Both assertions throw if the network data or its track-handle list has not been loaded
        // yet.
        val trackHandlesForMap = activity.networkData!!.trackHandlesForMap!!
        context.uiThread {
            trackHandlesForMap.forEach { handle ->
                val stringSymbol = if (handle.visited == 1) "trackDone" else "trackNotDone"
                // The icon name must match an image already added to the map style; the negative y
                // offset shifts the icon 13 units upward.
                val symbolOptions = SymbolOptions()
                        .withLatLng(LatLng(handle.latitude!!, handle.longitude!!))
                        .withIconImage(stringSymbol)
                        .withIconSize(1.0f)
                        .withIconOffset(arrayOf(0.0f, -13.0f))
                        .withData(JsonPrimitive(Gson().toJson(handle)))
                val symbol = activity.symbolManagerTrackHandles.create(symbolOptions)
                // Every track-handle symbol gets the same sort key of 5.0.
                symbol.symbolSortKey = 5.0f
            }
        }
    }
}
