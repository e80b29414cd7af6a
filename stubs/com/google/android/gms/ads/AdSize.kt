// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdSize): a banner size in dp.
package com.google.android.gms.ads

import android.content.Context
import android.content.res.Configuration

class AdSize internal constructor(private val width: Int, private val height: Int) {
    companion object {
        /** An anchored adaptive banner: the given width, and a height of about 15% of it within 50..90 dp (landscape: 32..90 dp). */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            return AdSize(width, (width * 0.15).toInt().coerceIn(if (landscape) 32 else 50, 90))
        }
    }
}
