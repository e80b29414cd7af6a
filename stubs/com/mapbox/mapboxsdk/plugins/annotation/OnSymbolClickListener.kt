// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener): told when a symbol is tapped.
package com.mapbox.mapboxsdk.plugins.annotation

fun interface OnSymbolClickListener {
    fun onAnnotationClick(t: Symbol): Boolean
}
