/*
 * Gson-mapped record of one track visit, with each annotated field tied to its JSON key.
 * dateVisited is a Date that reaches date_in_milliseconds only when setDate_in_milliseconds is
 * called.
 */
package be.misano.infrastructure

import com.google.gson.annotations.SerializedName

import java.util.Date

class TrackHandle {
    @SerializedName("id")
    var id:Int = 0

    @SerializedName("trackid")
    var trackid:Int? = null

    @SerializedName("latitude")
    var latitude:Double = 0.0

    @SerializedName("longitude")
    var longitude:Double = 0.0

    @SerializedName("visited")
    var visited:Int = 0

    @SerializedName("date_in_milliseconds")
    var date_in_milliseconds:Long = 0

    @SerializedName("synced")
    var synced:Int = 0

    @SerializedName("app_userid")
    var app_userid:Int = 0

    @SerializedName("mode")
    var mode:String? = null

    @SerializedName("app")
    var app:String? = null

    @SerializedName("deleted")
    var deleted:Int = 0

    var dateVisited: Date? = null
    var oldDateVisited: Date? = null

    /**
     * Copies dateVisited into the epoch-millisecond field; a null date leaves the old value.
     */
    fun setDate_in_milliseconds() {
        this.dateVisited?.let {
            date_in_milliseconds = it.time
        }
    }

    /**
     * Equality rests on trackid alone, so handles with different ids but the same trackid are
     * equal, as are two with null trackid.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is TrackHandle) {
            this.trackid == other.trackid
        } else {
            super.equals(other)
        }
    }
}
