// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener): told when a draggable symbol is dragged.
package com.mapbox.mapboxsdk.plugins.annotation

interface OnSymbolDragListener {
    fun onAnnotationDragStarted(annotation: Symbol?)
    fun onAnnotationDrag(annotation: Symbol?)
    fun onAnnotationDragFinished(annotation: Symbol?)
}
