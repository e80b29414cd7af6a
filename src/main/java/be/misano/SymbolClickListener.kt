/*
 * Sends a tap on a map symbol to the activity. The symbol's int data goes to showSurpriseMeDialog
 * when routeMode is 1, otherwise to onNodeClick, and the click is always consumed.
 */
package be.misano

import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol

class SymbolClickListener(private var owner: MapReadyCallback) : OnSymbolClickListener {

    override fun onAnnotationClick(annotation: Symbol): Boolean {
        val data = annotation.data?.asJsonPrimitive?.asInt
        if (owner.owner.activity.routeMode == 1)
            owner.owner.activity.showSurpriseMeDialog(data!!)
        else
            owner.owner.activity.onNodeClick(data!!)
        return true
    }
}
