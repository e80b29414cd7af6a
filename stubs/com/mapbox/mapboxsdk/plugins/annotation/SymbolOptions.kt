// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions): the values a Symbol is created with.
package com.mapbox.mapboxsdk.plugins.annotation

import com.google.gson.JsonElement
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * Collects a Symbol's settings through chained with-calls; this stub's Symbol reads only position,
 * icon image, draggable and data, so size, offset, rotation and text settings have no effect,
 * unlike the plugin.
 */
class SymbolOptions {
    internal var latLng: LatLng? = null
    internal var iconImage: String? = null
    internal var iconSize: Float? = null
    internal var iconOffset: Array<Float>? = null
    internal var iconRotate: Float? = null
    internal var draggable = false
    internal var data: JsonElement? = null
    internal var textField: String? = null
    internal var textColor: String? = null
    internal var textFont: Array<String>? = null
    internal var textSize: Float? = null
    internal var textOffset: Array<Float>? = null

    fun withLatLng(latLng: LatLng?): SymbolOptions = apply { this.latLng = latLng }
    fun withIconImage(iconImage: String?): SymbolOptions = apply { this.iconImage = iconImage }
    fun withIconSize(iconSize: Float?): SymbolOptions = apply { this.iconSize = iconSize }
    fun withIconOffset(iconOffset: Array<Float>?): SymbolOptions = apply { this.iconOffset = iconOffset }
    fun withIconRotate(iconRotate: Float?): SymbolOptions = apply { this.iconRotate = iconRotate }
    fun withDraggable(draggable: Boolean): SymbolOptions = apply { this.draggable = draggable }
    fun withData(data: JsonElement?): SymbolOptions = apply { this.data = data }
    fun withTextField(textField: String?): SymbolOptions = apply { this.textField = textField }
    fun withTextColor(textColor: String?): SymbolOptions = apply { this.textColor = textColor }
    fun withTextFont(textFont: Array<String>?): SymbolOptions = apply { this.textFont = textFont }
    fun withTextSize(textSize: Float?): SymbolOptions = apply { this.textSize = textSize }
    fun withTextOffset(textOffset: Array<Float>?): SymbolOptions = apply { this.textOffset = textOffset }
}
