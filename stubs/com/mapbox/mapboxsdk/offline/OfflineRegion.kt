// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.offline.OfflineRegion): an offline region kept in memory; "downloading" it completes at once (no tiles are fetched).
package com.mapbox.mapboxsdk.offline

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    private val id: Long,
    private val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray
) {
    private var observer: OfflineRegionObserver? = null

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    /** Going active reports the whole tile pyramid as downloaded to the observer, on the main looper. */
    fun setDownloadState(state: Int) {
        if (state != STATE_ACTIVE) return
        val tiles = definition.tileCount()
        manager.post { observer?.onStatusChanged(OfflineRegionStatus(tiles, tiles)) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        val removed = manager.remove(this)
        manager.post { if (removed) callback.onDelete() else callback.onError("This region was already deleted") }
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}
