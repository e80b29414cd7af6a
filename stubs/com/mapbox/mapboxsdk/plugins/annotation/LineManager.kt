// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation.LineManager): keeps the lines it creates (ids from 0).
package com.mapbox.mapboxsdk.plugins.annotation

import androidx.collection.LongSparseArray
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class LineManager(mapView: MapView, mapboxMap: MapboxMap, style: Style) {
    val annotations = LongSparseArray<Line>()
    private var currentId = 0L

    fun create(options: LineOptions): Line = Line(currentId++, options).also { annotations.put(it.id, it) }

    fun deleteAll() {
        annotations.clear()
    }
}
