// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.utils.ColorUtils): turns a color int into a style "rgba(r, g, b, a)" string.
package com.mapbox.mapboxsdk.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object ColorUtils {
    @JvmStatic
    fun colorToRgbaString(color: Int): String {
        val alpha = DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US)).format(((color shr 24) and 0xFF) / 255.0)
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color shr 16) and 0xFF, (color shr 8) and 0xFF, color and 0xFF, alpha)
    }
}
