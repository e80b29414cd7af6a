// Stand-in for Google Mobile Ads (com.google.android.gms.ads.LoadAdError): why an ad did not load.
package com.google.android.gms.ads

class LoadAdError internal constructor(private val code: Int, private val message: String) {
    internal companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
