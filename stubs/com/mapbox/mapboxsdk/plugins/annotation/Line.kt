// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation.Line): a line kept by its LineManager.
package com.mapbox.mapboxsdk.plugins.annotation

class Line internal constructor(private val id: Long, private val options: LineOptions)
