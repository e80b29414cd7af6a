package be.misano.infrastructure

/**
 * These are mutable vars that feed hashCode, so don't reassign them while the object is in a
 * hashed set.
 */
data class NavigationCoordinate(
    var latitude: Double, 
    var longitude: Double,
    var subDistance: Double // the distance from the last node
)
