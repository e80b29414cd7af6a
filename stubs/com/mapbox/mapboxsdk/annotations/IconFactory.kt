// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.annotations.IconFactory): makes marker icons from drawables.
package com.mapbox.mapboxsdk.annotations

import android.content.Context
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.utils.BitmapUtils

class IconFactory private constructor(private val context: Context) {
    private var nextId = 0

    fun fromResource(resourceId: Int): Icon =
        Icon("com.mapbox.icons.icon_" + ++nextId, BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(context, resourceId)))

    companion object {
        @JvmStatic
        fun getInstance(context: Context): IconFactory = IconFactory(context.applicationContext)
    }
}
