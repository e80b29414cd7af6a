/*
 * One navigation step with start and end coordinates, direction, distance, bearing, optional
 * instruction text and an ordering value.
 */
package be.misano.infrastructure

class OnlineNavSegment(
    var id: Int,
    var startLatitude: Double,
    var startLongitude: Double,
    var endLatitude: Double,
    var endLongitude: Double,
    var direction: String,
    var distance: Double,
    var bearing: Double,
    var instruction: String?,
    var order: Double
)
