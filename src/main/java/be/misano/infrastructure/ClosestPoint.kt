/*
 * Groups a nearest point, its NavigationSegment, next vertex and distances; data class supplies
 * equals and copy.
 */
package be.misano.infrastructure

import com.mapbox.mapboxsdk.geometry.LatLng

data class ClosestPoint(
    var closestDistance: Double,
    var closestPoint: LatLng,
    var closestNavSegment: NavigationSegment,
    var nextVertex: LatLng,
    var distanceToNextNode: Double,
    var difference: Double
)
