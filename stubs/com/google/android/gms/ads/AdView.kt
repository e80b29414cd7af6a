// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView): a banner view that never gets an ad; loadAd tells its listener that no ad was served.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null

    // Set both as properties and through setAdListener()/setAdSize(), as on the SDK's Java class.
    var adListener: AdListener? = null
        @JvmName("adListenerProperty") set(value) {
            field = value
        }
    var adSize: AdSize? = null
        @JvmName("adSizeProperty") set(value) {
            field = value
        }

    fun setAdListener(listener: AdListener?) {
        adListener = listener
    }

    fun setAdSize(size: AdSize?) {
        adSize = size
    }

    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdFailedToLoad(LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No ad config."))
        }
    }
}
