// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.geometry.VisibleRegion): the part of the map the view shows.
package com.mapbox.mapboxsdk.geometry

class VisibleRegion internal constructor(@JvmField val latLngBounds: LatLngBounds)
