/*
 * Shows a one-button message when a track-handle marker is tapped. The symbol's data string is
 * parsed back into a TrackHandle. The message is the not-visited text when visited is 0, and
 * otherwise a text followed by dateVisited in day/month/year form.
 */
package be.misano

import be.misano.infrastructure.Helper
import be.misano.infrastructure.TrackHandle
import com.google.gson.Gson
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import java.text.SimpleDateFormat

internal class TrackHandleClickListener(private val activity: NavigationActivity) : OnSymbolClickListener {

    override fun onAnnotationClick(symbol: Symbol): Boolean {
        val gSon = Gson()
        // The data is the JSON string that TrackHandlesAsyncBlock stored with each symbol.
        val trackHandle = gSon.fromJson<TrackHandle>(symbol.data?.asJsonPrimitive?.asString, TrackHandle::class.java)
        val message: String
        message = if (trackHandle.visited == 0) {
            activity.getString(R.string.th0)

        } else {
            val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
            activity.getString(R.string.routeplanner_3) + " " + simpleDateFormat.format(trackHandle.dateVisited) + "."
        }
        Helper.showMessageOneButton(message, "OK", activity, true)
        // Returning true marks the tap as handled.
        return true
    }
}
