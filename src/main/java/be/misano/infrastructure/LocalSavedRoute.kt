package be.misano.infrastructure

import java.util.Date

/**
 * A route of the user's own list (table saved_routes). The millisecond fields are derived from
 * added and timestampDate by the two functions below.
 */
class LocalSavedRoute {
    var id: Int = 0
    var name: String? = null
    var distance: Double = 0.0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var fetchcode: String? = null
    var added: Date? = null
    var userid: Int = 0
    var controlcode: String? = null
    var deleted: Int = 0
    var timestampDate: Date? = null
    var routesource: Int = 0
    var description: String? = null
    var node_coords: String? = null
    var offlineAvailable: Boolean = false
    var date_in_milliseconds: Long = 0
    var timestamp: Long = 0

    /**
     * Leaves date_in_milliseconds unchanged when added is null.
     */
    fun dateInMilliseconds() {
        this.added?.let {
            date_in_milliseconds = it.time
        }
    }

    /**
     * Leaves timestamp unchanged when timestampDate is null.
     */
    fun timestampInMilliseconds() {
        this.timestampDate?.let {
            timestamp = it.time
        }
    }
}
