// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.offline.OfflineRegionStatus): an offline region's download progress.
package com.mapbox.mapboxsdk.offline

class OfflineRegionStatus internal constructor(val completedResourceCount: Long, val requiredResourceCount: Long) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}
