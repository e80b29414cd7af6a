// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.offline.OfflineManager): keeps offline regions in memory for the application; callbacks run on the main looper.
package com.mapbox.mapboxsdk.offline

import android.content.Context
import android.os.Handler
import android.os.Looper

class OfflineManager private constructor(private val appContext: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val regions = ArrayList<OfflineRegion>()
    private var nextId = 1L

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val list = synchronized(regions) { regions.toTypedArray() }
        handler.post { callback.onList(list) }
    }

    fun createOfflineRegion(definition: OfflineTilePyramidRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        val region = synchronized(regions) { OfflineRegion(this, nextId++, definition, metadata).also { regions.add(it) } }
        handler.post { callback.onCreate(region) }
    }

    internal fun remove(region: OfflineRegion): Boolean = synchronized(regions) { regions.remove(region) }

    internal fun post(task: () -> Unit) {
        handler.post(task)
    }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    companion object {
        private var instance: OfflineManager? = null

        /** One manager per application (a new Application, as in a new process, starts with no regions). */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager {
            val app = context.applicationContext
            instance?.let { if (it.appContext === app) return it }
            return OfflineManager(app).also { instance = it }
        }
    }
}
