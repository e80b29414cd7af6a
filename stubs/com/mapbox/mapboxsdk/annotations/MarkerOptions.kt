// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.annotations.MarkerOptions): builds a Marker.
package com.mapbox.mapboxsdk.annotations

import com.mapbox.mapboxsdk.geometry.LatLng

class MarkerOptions {
    private var position = LatLng()
    /**
     * Title and snippet start empty here; in the SDK they start null.
     */
    private var title = ""
    private var snippet = ""
    private var icon: Icon? = null

    fun position(position: LatLng): MarkerOptions = apply { this.position = position }
    fun title(title: String): MarkerOptions = apply { this.title = title }
    fun snippet(snippet: String): MarkerOptions = apply { this.snippet = snippet }
    fun icon(icon: Icon?): MarkerOptions = apply { this.icon = icon }

    internal fun toMarker(): Marker = Marker(position, title, snippet, icon)
}
