// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation.Symbol): a symbol kept by its SymbolManager.
package com.mapbox.mapboxsdk.plugins.annotation

import com.google.gson.JsonElement
import com.mapbox.mapboxsdk.geometry.LatLng

class Symbol internal constructor(val id: Long, options: SymbolOptions) {
    /** As in the plugin, a symbol created without a position throws. */
    var latLng: LatLng = requireNotNull(options.latLng) { "geometry field is required" }
    val data: JsonElement? = options.data
    var iconImage: String? = options.iconImage
    internal val isDraggable: Boolean = options.draggable

    // Set both as a property and through setSymbolSortKey(), as on the plugin's Java class.
    var symbolSortKey: Float = 0f
        @JvmName("symbolSortKeyProperty") set(value) {
            field = value
        }

    fun setSymbolSortKey(value: Float) {
        symbolSortKey = value
    }
}
