// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.camera.CameraUpdate): a camera move to a position.
package com.mapbox.mapboxsdk.camera

class CameraUpdate internal constructor(internal val position: CameraPosition)
