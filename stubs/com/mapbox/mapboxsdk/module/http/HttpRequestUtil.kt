// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.module.http.HttpRequestUtil): keeps the OkHttpClient the map's requests would use (the stand-in makes none).
package com.mapbox.mapboxsdk.module.http

import okhttp3.OkHttpClient

object HttpRequestUtil {
    private var client: OkHttpClient? = null

    @JvmStatic
    fun setOkHttpClient(client: OkHttpClient?) {
        this.client = client
    }
}
