/*
 * Handles clicks on node symbols, reading each symbol's data as an integer, and reports every
 * click as handled.
 */
package be.misano

import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol

object NodeSymbolClickListener : OnSymbolClickListener {
    override fun onAnnotationClick(symbol: Symbol): Boolean {
        symbol.data?.asJsonPrimitive?.asInt?.let {
        }
        // Returning true tells the annotation plugin the click was handled.
        return true
    }
}
