// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation.SymbolManager): keeps the symbols it creates (ids from 0) and calls its click and drag listeners when the map is tapped or dragged at a symbol.
package com.mapbox.mapboxsdk.plugins.annotation

import android.graphics.PointF
import android.util.Log
import androidx.collection.LongSparseArray
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class SymbolManager(mapView: MapView, private val mapboxMap: MapboxMap, style: Style) {
    val annotations = LongSparseArray<Symbol>()
    private var currentId = 0L
    private val clickListeners = ArrayList<OnSymbolClickListener>()
    private val dragListeners = ArrayList<OnSymbolDragListener>()
    // A tap hits only the symbols drawn when it started: one created while it is handled is drawn after it.
    private var drawnBefore = 0L

    // Set both as properties and through setIconAllowOverlap()/setTextAllowOverlap(), as on the plugin's Java class.
    var iconAllowOverlap: Boolean = false
        @JvmName("iconAllowOverlapProperty") set(value) {
            field = value
        }
    var textAllowOverlap: Boolean = false
        @JvmName("textAllowOverlapProperty") set(value) {
            field = value
        }
    var iconRotationAlignment: String? = null

    init {
        // As the plugin does, a tap on the map is resolved against this manager's symbols.
        mapboxMap.addOnMapClickListener { point -> onMapClick(point) }
        mapboxMap.symbolManagers.add(this)
    }

    fun setIconAllowOverlap(value: Boolean) {
        iconAllowOverlap = value
    }

    fun setTextAllowOverlap(value: Boolean) {
        textAllowOverlap = value
    }

    fun create(options: SymbolOptions): Symbol = Symbol(currentId++, options).also { annotations.put(it.id, it) }

    /** Nothing is drawn, so an update only checks that the symbol is one of this manager's, as the plugin does. */
    fun update(annotation: Symbol) {
        if (annotations.get(annotation.id) !== annotation) Log.e("SymbolManager", "Can't update annotation: $annotation, the annotation isn't active annotation.")
    }

    fun deleteAll() {
        annotations.clear()
    }

    fun addClickListener(listener: OnSymbolClickListener) {
        clickListeners.add(listener)
    }

    fun addDragListener(listener: OnSymbolDragListener) {
        dragListeners.add(listener)
    }

    internal fun tapStarts() {
        drawnBefore = currentId
    }

    private fun onMapClick(point: LatLng): Boolean {
        if (clickListeners.isEmpty()) return false
        val symbol = symbolAt(mapboxMap.projection.toScreenLocation(point), drawnBefore) ?: return false
        for (listener in ArrayList(clickListeners)) {
            if (listener.onAnnotationClick(symbol)) return true
        }
        return false
    }

    /** A drag starting on a draggable symbol of this manager moves it and calls the drag listeners, as the plugin's drag gesture does. */
    internal fun drag(from: LatLng, to: LatLng): Boolean {
        val symbol = symbolAt(mapboxMap.projection.toScreenLocation(from)) ?: return false
        if (!symbol.isDraggable) return false
        for (listener in ArrayList(dragListeners)) listener.onAnnotationDragStarted(symbol)
        symbol.latLng = to
        for (listener in ArrayList(dragListeners)) listener.onAnnotationDrag(symbol)
        for (listener in ArrayList(dragListeners)) listener.onAnnotationDragFinished(symbol)
        return true
    }

    /** The symbol drawn at a screen point: within a few pixels, nearest first, then the one on top (highest sort key, latest). */
    private fun symbolAt(tap: PointF, below: Long = Long.MAX_VALUE): Symbol? =
        (0 until annotations.size()).map { annotations.valueAt(it) }.filter { it.id < below }.map { Pair(mapboxMap.distance(mapboxMap.projection.toScreenLocation(it.latLng), tap), it) }
            .filter { it.first <= mapboxMap.hitRadius() }
            .sortedWith(compareBy<Pair<Float, Symbol>> { it.first }.thenByDescending { it.second.symbolSortKey }.thenByDescending { it.second.id })
            .firstOrNull()?.second
}
