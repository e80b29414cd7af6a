package be.misano.infrastructure

/**
 * Equality compares every field, so the same id with a different label is not equal.
 */
data class NavigationNode (
    var id: Int,
    var label: String, // aka number
    var region: String,
    var latitude: Double,
    var longitude: Double,
    var signed: Int // 0 = not signed, 1 = signed, 2 = confirmed with pictures, 3 = confirmed with qrcode
)
