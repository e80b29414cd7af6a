// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.annotations.Marker): a marker kept by the map.
package com.mapbox.mapboxsdk.annotations

import com.mapbox.mapboxsdk.geometry.LatLng

class Marker internal constructor(internal val position: LatLng, var title: String, var snippet: String, var icon: Icon?)
