// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.Mapbox): keeps the access token per application; loads no native library.
package com.mapbox.mapboxsdk

import android.content.Context

class Mapbox private constructor(private val appContext: Context, private val accessToken: String?) {
    companion object {
        private var instance: Mapbox? = null

        /** One instance per application (a new Application, as in a new process, gets a new one). */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, accessToken: String?): Mapbox {
            val app = context.applicationContext
            val current = instance
            if (current != null && current.appContext === app && current.accessToken == accessToken) return current
            return Mapbox(app, accessToken).also { instance = it }
        }
    }
}
