// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.utils.BitmapUtils): turns a drawable into a bitmap (used inside the stand-in only).
package com.mapbox.mapboxsdk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

internal object BitmapUtils {
    fun getBitmapFromDrawable(drawable: Drawable?): Bitmap? {
        if (drawable == null || drawable is BitmapDrawable) return (drawable as BitmapDrawable?)?.bitmap
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
