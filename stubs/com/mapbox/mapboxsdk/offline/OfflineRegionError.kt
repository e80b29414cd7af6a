// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.offline.OfflineRegionError): a download error (the stand-in raises none).
package com.mapbox.mapboxsdk.offline

class OfflineRegionError internal constructor(private val reason: String, private val message: String)
