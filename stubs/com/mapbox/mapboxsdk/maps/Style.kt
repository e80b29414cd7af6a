// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.maps.Style): a loaded style that keeps the images added to it.
package com.mapbox.mapboxsdk.maps

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.mapbox.mapboxsdk.utils.BitmapUtils

class Style internal constructor(private val uri: String?) {
    private val images = HashMap<String, Bitmap>()

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    /** As the SDK does, a drawable is turned into a bitmap first. */
    fun addImage(name: String, drawable: Drawable) {
        addImage(name, BitmapUtils.getBitmapFromDrawable(drawable)!!)
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var uri: String? = null

        fun fromUri(uri: String): Builder {
            this.uri = uri
            return this
        }
    }
}
