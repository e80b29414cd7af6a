// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.maps.MapView): a plain view that renders nothing and hands its one MapboxMap to getMapAsync callbacks.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val mapboxMap by lazy { MapboxMap(this) }
    private val handler = Handler(Looper.getMainLooper())
    private var destroyed = false

    /** The map is handed over on the main looper, as the SDK does once the map is ready. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        handler.post { if (!destroyed) callback.onMapReady(mapboxMap) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}

    fun onDestroy() {
        destroyed = true
        handler.removeCallbacksAndMessages(null)
    }
}
