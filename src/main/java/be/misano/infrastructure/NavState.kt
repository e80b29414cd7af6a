package be.misano.infrastructure

/**
 * Equality and hashCode cover every field, including the nested segment. wrongDirection stays null
 * unless it is passed.
 */
data class NavState (
        var snappedCoordinate: NavigationCoordinate, // position note: subdistance is filled with the traveled distance on the current segment
        var status: Int,
        var distanceToNextNode: Double,
        var distanceToEnd: Double,
        var navSegment: NavigationSegment?,
        var showWarning: Boolean,
        var bearingTrack: Double?,
        var wrongDirection: Boolean? = null
        )
