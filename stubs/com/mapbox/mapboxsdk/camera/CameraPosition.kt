// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.camera.CameraPosition): the camera's target, zoom and bearing.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng

class CameraPosition internal constructor(@JvmField val target: LatLng?, @JvmField val zoom: Double, @JvmField val bearing: Double) {

    override fun toString(): String = "Target: $target, Zoom:$zoom, Bearing:$bearing"

    /** As in the SDK, a value left unset (no target, -1) keeps the camera's current one. */
    class Builder {
        private var target: LatLng? = null
        private var zoom: Double = -1.0
        private var bearing: Double = -1.0

        fun target(location: LatLng?): Builder = apply { target = location }

        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }

        fun bearing(bearing: Double): Builder = apply { this.bearing = bearing }

        fun build(): CameraPosition = CameraPosition(target, zoom, bearing)
    }
}
