// Stand-in for the Mapbox Maps SDK v9 (com.mapbox.mapboxsdk.annotations.Icon): a marker's image.
package com.mapbox.mapboxsdk.annotations

import android.graphics.Bitmap

class Icon internal constructor(private val id: String, private val bitmap: Bitmap?)
