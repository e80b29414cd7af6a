/*
 * Stores and reads the app's offline data in one SQLite database: saved routes, premium suggested
 * routes, points of interest, challenge groups and completed track handles, plus read-only node,
 * mapping, track and locality tables. A caller first opens the handle with openOrCreateDb, then
 * creates the tables with createSavedRoutesTable, then uses the insert, query, update and empty
 * methods, and ends with close. All of these work on the shared database field, and most catch
 * exceptions and return a fallback such as 0, false, null or an empty list. Dates are stored as
 * yyyy-MM-dd HH:mm:ss text, and nested objects are stored as Gson JSON strings.
 */
package be.misano.infrastructure

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.geometry.LatLng

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The helper is given schema version 1 and no cursor factory. Queries do not go through the
 * helper's getWritableDatabase. They use the database field, which openOrCreateDb fills, so one
 * instance owns exactly one open handle at a time.
 */
class DbHelper(context: Context, dbName: String) : SQLiteOpenHelper(context, dbName, null, 1) {

    /**
     * Kept to open the database file and to resolve dbPath, both of which need the application's
     * package and data directory.
     */
    private val mContext: Context = context
    /**
     * Stays null until openOrCreateDb succeeds. While it is null, calls written with ?. are
     * skipped without error. Calls written with !! throw a NullPointerException, which the
     * surrounding catch turns into that method's fallback value.
     */
    private var database: SQLiteDatabase? = null
    /**
     * The file name that openOrCreateDb opens, made by appending the extension; for example a
     * dbName of "routes" opens "routes.db".
     */
    private val nameDb = "$dbName.db"
    val dbPath: String
        get() =
            // On Android 4.2 and up the database path is
            // different from Android 4.1 and below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The result always ends with a slash, so a file name can be appended directly; a
                // data directory of /data/user/0/pkg gives /data/user/0/pkg/databases/.
                mContext.applicationInfo.dataDir + "/databases/"
            } else {
                "/data/data/" + mContext.packageName + "/databases/"
            }

    /**
     * Opens the file in app-private mode, or creates it if it is missing, and stores the handle
     * for every other method. It returns true unless the open throws. On failure the field keeps
     * its previous value, which is null on a first call. It must run before createSavedRoutesTable
     * or any query.
     */
    fun openOrCreateDb(): Boolean {

        var result = true
        try {
            this.database = mContext.openOrCreateDatabase(this.nameDb, Context.MODE_PRIVATE, null)
        } catch (e: Exception) {
            result = false
        }
        return result
    }

    /**
     * Left empty; the schema is created by createSavedRoutesTable on the handle from
     * openOrCreateDb, not by the helper's create callback.
     */
    override fun onCreate(db: SQLiteDatabase) {

    }

    /**
     * Empty, so raising the schema version passed to the helper changes no tables here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Creates the five tables this class writes to. IF NOT EXISTS makes repeated calls keep
     * existing rows and schemas unchanged. If a statement throws, the tables created before it
     * remain and the result is false. When the handle is null every call is skipped and the result
     * is still true.
     */
    fun createSavedRoutesTable(): Boolean {
        var b: Boolean
        try {
            // The deleted column is a soft-delete flag with default 0. The routesource column
            // separates the two route kinds that the queries select with 1 and 2, and added and
            // timestamp_ms hold formatted date text.
            this.database?.execSQL("CREATE TABLE IF NOT EXISTS saved_routes (_id integer PRIMARY KEY AUTOINCREMENT, name varchar, distance float, lat float, lon float, nodestring varchar, added datetime, userid integer, controlcode varchar, deleted integer default 0, timestamp_ms datetime, routesource integer, description varchar, node_coords varchar)")
            // The _id has no AUTOINCREMENT because insertAllPremiumRoutes writes each route's own
            // id. The name_ and desc_ columns are chosen at query time by appending a language
            // suffix.
            this.database?.execSQL("CREATE TABLE IF NOT EXISTS suggested_routes (_id integer PRIMARY KEY, name_nl varchar, name_fr varchar, name_de varchar, name_en varchar, desc_nl varchar, desc_fr varchar, desc_de varchar, desc_en varchar, location varchar, country varchar, street varchar, number varchar, zipcode varchar, distance float, lat float, lon float, nodestring varchar, images varchar, added integer, routekind varchar)")
            // Column order matters: getPoiById and getAllPoi read by position, so _id is 0, name
            // 1, desc 2, website 3, lat 4, lon 5, image_url 6 and so on up to postal_code at 14.
            this.database?.execSQL("CREATE TABLE IF NOT EXISTS poi (_id integer PRIMARY KEY AUTOINCREMENT, name varchar, desc varchar, website varchar, lat float, lon float, image_url varchar, poitype_name varchar, poigroup_name varchar, type_id integer, group_order integer, place varchar, street varchar, housenumber varchar, postal_code varchar)")
            // The challenge_data column holds the whole group as JSON. The remaining columns are
            // summaries (counts, places, flags) so that list queries can work without parsing that
            // JSON.
            this.database?.execSQL("CREATE TABLE IF NOT EXISTS challenge_groups (_id integer PRIMARY KEY, name_nl varchar, name_fr varchar, name_de varchar, name_en varchar, desc_nl varchar, desc_fr varchar, desc_de varchar, desc_en varchar, challenge_data varchar, number_routes integer, number_challenges integer, userid integer, added integer, active integer, version integer, price float, places varchar, custom_icons integer)")
            // Positions 0 to 7 here are the ones getAllCompletedTrackHandles reads: _id, lat, lon,
            // track_id, visiteddate, synced, deleted, mode.
            this.database?.execSQL("CREATE TABLE IF NOT EXISTS completed_track_handles (_id integer PRIMARY KEY AUTOINCREMENT, lat float, lon float, track_id integer, visiteddate datetime, synced integer, deleted integer, mode char, app_userid integer)")
            b = true
        } catch (e: Exception) {
            b = false
        }

        return b
    }

    /**
     * Discards every challenge group for every user by dropping and recreating the table. DROP has
     * no IF EXISTS, so a missing table makes it throw before the CREATE runs, and the result is
     * then false.
     */
    fun resetChallengesTable(): Boolean {
        var result: Boolean
        try {
            this.database?.execSQL("DROP TABLE challenge_groups")
            // This must stay identical to the challenge_groups definition in
            // createSavedRoutesTable, because both paths create the same table.
            this.database?.execSQL("CREATE TABLE IF NOT EXISTS challenge_groups (_id integer PRIMARY KEY, name_nl varchar, name_fr varchar, name_de varchar, name_en varchar, desc_nl varchar, desc_fr varchar, desc_de varchar, desc_en varchar, challenge_data varchar, number_routes integer, number_challenges integer, userid integer, added integer, active integer, version integer, price float, places varchar, custom_icons integer)")
            result = true
        } catch (e: Exception) {
            result = false
        }

        return result
    }

    /**
     * Reads positions 0 to 3 of track_handles as id, latitude, longitude and trackid. Any error
     * yields an empty list, so a failure looks the same as a table with no rows.
     */
    val allTrackHandles: List<TrackHandle> get() {
        try {
            val handles = ArrayList<TrackHandle>()
            val cursor = this.database!!.rawQuery("SELECT * FROM track_handles", null)
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // below does not run. Every read loop in this class relies on that.
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                val th = TrackHandle()
                th.id = cursor.getInt(0)
                th.latitude = cursor.getDouble(1)
                th.longitude = cursor.getDouble(2)
                th.trackid = cursor.getInt(3)
                handles.add(th)
                cursor.moveToNext()
            }
            return handles
        } catch (e: Exception) {
            return ArrayList()
        }

    }

    /**
     * Drops and recreates the table instead of deleting rows. This also removes the table's
     * AUTOINCREMENT counter, so new rows start again at id 1. Errors are swallowed, and a failed
     * DROP skips the CREATE.
     */
    fun emptyCompletedTrackHandles() {
        try {
            this.database!!.execSQL("DROP TABLE completed_track_handles")
            this.database!!.execSQL("CREATE TABLE completed_track_handles (_id integer PRIMARY KEY AUTOINCREMENT, lat float, lon float, track_id integer, visiteddate datetime, synced integer, deleted integer, mode char, app_userid integer)")
        } catch (e: Exception) {
        }

    }

    /**
     * Inserts the whole list in one transaction and returns 1, or 0 if anything throws, in which
     * case no row is kept. SQLiteDatabase.insert reports a rejected row by returning -1 instead of
     * throwing, so such a row leaves the result at 1.
     */
    fun insertAllCompletedTrackHandles(trackHandles: List<TrackHandle>, userid: Int): Long {

        var result: Long = 1
        this.database?.beginTransaction()
        try {
            for (th in trackHandles) {
                // Overwrites dateVisited from date_in_milliseconds, so the millisecond value is
                // the source of truth for this path. A value of 0 is stored as the epoch instant
                // in the device's time zone.
                th.dateVisited = Date(th.date_in_milliseconds)
                // The pattern keeps whole seconds only, so milliseconds are lost on the way to the
                // column and cannot be recovered when the text is parsed back.
                val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                val values = ContentValues()
                values.put("lat", th.latitude)
                values.put("lon", th.longitude)
                values.put("track_id", th.trackid)
                values.put("visiteddate", mydatebe.format(th.dateVisited))
                values.put("synced", th.synced)
                values.put("deleted", th.deleted)
                values.put("mode", th.mode)
                // The owner comes from the userid parameter, not from the handle; each row is
                // scoped to that user for the later user-filtered reads.
                values.put("app_userid", userid)

                this.database?.insert("completed_track_handles", null, values)
            }
            // This is reached only when every row went through. The endTransaction in finally then
            // commits, and otherwise it rolls back everything inserted so far.
            this.database?.setTransactionSuccessful()

        } catch (e: Exception) {
            result = 0
        } finally {
            this.database?.endTransaction()
        }
        return result
    }

    /**
     * Counts every row regardless of user or the deleted flag. It returns 0 both for an empty
     * table and on error.
     */
    fun getNumberOfVisitedTracks(): Int {
        try {
            val c = this.database!!.rawQuery("SELECT _id FROM completed_track_handles", null)
            return c.count
        } catch (e: Exception) {
            return 0
        }

    }

    /**
     * Returns the user's handles. Soft-deleted rows (deleted = 1) are left out unless withdeleted
     * is true. It returns null on any error, for example a visiteddate that does not parse, and an
     * empty list when the user has no rows.
     */
    fun getAllCompletedTrackHandles(withdeleted: Boolean, userid: Int): List<TrackHandle>? {
        try {
            val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            var trackhandles: MutableList<TrackHandle> = ArrayList()

            var query = "SELECT * FROM completed_track_handles WHERE deleted = 0 AND app_userid = " + userid
            if (withdeleted) {
                query = "SELECT * FROM completed_track_handles WHERE app_userid = " + userid
            }
            val cursor = this.database?.rawQuery(query, null)
            cursor?.moveToFirst()

            while (cursor != null && !cursor.isAfterLast) {
                val th = TrackHandle()
                th.id = cursor.getInt(0)
                th.latitude = cursor.getDouble(1)
                th.longitude = cursor.getDouble(2)
                th.trackid = cursor.getInt(3)
                // Parses with the same pattern the insert methods use to write, so text written
                // there always parses back here.
                th.dateVisited = mydatebe.parse(cursor.getString(4))
                th.synced = cursor.getInt(5)
                th.deleted = cursor.getInt(6)
                th.mode = cursor.getString(7)
                // Called only after every column, including the parsed date, has been copied onto
                // the handle.
                th.setDate_in_milliseconds()
                trackhandles.add(th)
                cursor.moveToNext()
            }

            return trackhandles
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Matches on track_id and user, not _id, so every row of that track for that user gets the
     * same date, synced, deleted and mode values. Position and track_id are never changed. It
     * returns the number of rows updated, or 0 when none match or on error.
     */
    fun updateCompletedTrackHandle(th: TrackHandle, userid: Int): Long {
        try {
            val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val values = ContentValues()
            values.put("visiteddate", mydatebe.format(th.dateVisited))
            values.put("synced", th.synced)
            values.put("deleted", th.deleted)
            values.put("mode", th.mode)

            return this.database!!.update(
                    "completed_track_handles",
                    values,
                    "track_id=" + th.trackid + " AND app_userid=" + userid.toString(), null).toLong()
        } catch (e: Exception) {
            Log.d("th-update", e.message)
            return 0
        }

    }

    /**
     * Writes one row with the same columns as insertAllCompletedTrackHandles, but takes the date
     * from dateVisited instead of the millisecond field. It returns 1 whenever no exception is
     * thrown, including when insert itself returns -1.
     */
    fun insertCompletedTrackHandle(th: TrackHandle, userid: Int): Long {
        try {
            val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            val values = ContentValues()
            values.put("lat", th.latitude)
            values.put("lon", th.longitude)
            values.put("track_id", th.trackid)
            values.put("visiteddate", mydatebe.format(th.dateVisited))
            values.put("synced", th.synced)
            values.put("deleted", th.deleted)
            values.put("mode", th.mode)
            values.put("app_userid", userid)

            this.database?.insert("completed_track_handles", null, values)
            // Closes the shared handle. Later calls fail inside their try blocks and return
            // fallbacks until openOrCreateDb opens the file again.
            this.close()
            return 1
        } catch (e: Exception) {
            Log.d("th-insert", e.message)
            return 0
        }

    }

    /**
     * Soft-deletes by setting deleted to 1 and synced to 0, and rewrites visiteddate to
     * dateVisited. The row is found by track_id, user and oldDateVisited, formatted with the same
     * pattern, so the old date must equal the stored text to the second. It returns 1 even when no
     * row matched.
     */
    fun deleteCompletedTrackHandle(th: TrackHandle, userid: Int): Long {
        try {
            val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            val values = ContentValues()
            values.put("synced", 0)
            values.put("deleted", 1)
            values.put("visiteddate", mydatebe.format(th.dateVisited))
            this.database?.update("completed_track_handles", values, "track_id=" + th.trackid + " AND visiteddate = '" + mydatebe.format(th.oldDateVisited) + "' AND app_userid = " + userid.toString(), null)

            return 1
        } catch (e: Exception) {
            Log.d("th-update", e.message)
            return 0
        }

    }

    /**
     * Lists the user's groups, newest added first, without parsing challenge_data. name_nl and
     * desc_nl are selected but passed as empty strings. The remaining constructor arguments follow
     * the column positions: id, number_routes, number_challenges, userid, added, active, version,
     * price, places, custom_icons.
     */
    fun getAllChallengeGroupsForSync(userid: Int): List<ChallengeGroupApp> {
        try {
            var query: String? = null
            var challenges = ArrayList<ChallengeGroupApp>()

            query = "SELECT _id, name_nl, desc_nl, number_routes, number_challenges, userid, added, active, version, price, places, custom_icons FROM challenge_groups WHERE userid = " + userid + " ORDER BY added DESC"

            val cursor = this.database!!.rawQuery(query, null)
            challenges = ArrayList()
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                challenges.add(
                        ChallengeGroupApp(
                                cursor.getInt(0),
                                "",
                                "",
                                cursor.getInt(3),
                                cursor.getInt(4),
                                cursor.getInt(5),
                                cursor.getLong(6),
                                cursor.getInt(7),
                                cursor.getInt(8),
                                cursor.getDouble(9),
                                cursor.getString(10),
                                cursor.getInt(11)
                        ))
                cursor.moveToNext()
            }

            if (challenges.size < 1) {
                challenges = ArrayList<ChallengeGroupApp>()
            }

            return challenges
        } catch (e: Exception) {
            return ArrayList()
        }
    }

    // Loads the challenge groups for the list without their challenge data
    val allChallengesForList: List<ChallengeGroupApp> get() {
        try {
            // Covers all users and always reads the Dutch name and description columns. Ordering
            // by added descending puts the groups most recently inserted or updated first, because
            // both write paths set added to the current time.
            val cursor = this.database!!.rawQuery("SELECT _id, name_nl, desc_nl, number_routes, number_challenges, userid, added, active, version, price, places, custom_icons FROM challenge_groups ORDER BY added DESC", null)
            var challenges = ArrayList<ChallengeGroupApp>()
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                // Arguments follow the SELECT order exactly; reordering either the column list or
                // these reads shifts every value into the wrong parameter.
                challenges.add(ChallengeGroupApp(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getLong(6),
                        cursor.getInt(7),
                        cursor.getInt(8),
                        cursor.getDouble(9),
                        cursor.getString(10),
                        cursor.getInt(11)
                ))

                cursor.moveToNext()
            }

            if (challenges.size < 1) {
                challenges = ArrayList<ChallengeGroupApp>()
            }

            return challenges
        } catch (e: Exception) {
            return ArrayList()
        }

    }


    /**
     * Rebuilds full ChallengeGroup objects from the stored JSON for the user's groups with active
     * = 1. The rows have no defined order. One malformed JSON value makes Gson throw, and the
     * whole result then becomes an empty list.
     */
    fun getActivatedChallengesForUser(userId: Int): List<ChallengeGroup> {
        try {
            val cursor = this.database!!.rawQuery("SELECT challenge_data FROM challenge_groups WHERE userid = " + userId + " AND active = 1", null)
            var challenges = ArrayList<ChallengeGroup>()
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                val gson = Gson()
                val cg = gson.fromJson(cursor.getString(0), ChallengeGroup::class.java)
                challenges.add(cg)
                cursor.moveToNext()
            }
            return challenges

        } catch (e: Exception) {
            return ArrayList()
        }

    }

    /**
     * Returns the group from the first row matching both id and user. It returns null when no row
     * matches, when the query fails, or when the JSON cannot be parsed.
     */
    fun getChallengeGroupById(id: Int, userId: Int): ChallengeGroup? {
        try {
            val cursor = this.database!!.rawQuery("SELECT challenge_data FROM challenge_groups WHERE _id = " + id + " AND userid = " + userId, null)

            cursor.moveToFirst()

            if (!cursor.isAfterLast) {
                val gson = Gson()
                return gson.fromJson(cursor.getString(0), ChallengeGroup::class.java)
            }

        } catch (e: Exception) {
        }

        return null
    }

    /**
     * Rewrites one stored group from the object and recomputes its summary columns. Example: two
     * challenges, at places Gent with 3 items and Brugge with 2, give number_routes 2,
     * number_challenges 5 and places "Gent, Brugge". The row is found by the group's own id and
     * userid, and it returns the number of rows updated, or 0 on error.
     */
    fun updateChallengeGroup(challengeGroup: ChallengeGroup, challengeGroupId: Int, userid: Int): Long {
        try {
            var plaatsen = ""
            var numberofchallenges = 0
            val challenges = challengeGroup.challenges!!
            for (challenge in challenges) {
                numberofchallenges += challenge.items!!.size
                // The empty-string check means only the first place is appended without the
                // leading ", " separator.
                if (plaatsen == "") {
                    plaatsen += challenge.place
                } else {
                    plaatsen += ", " + challenge.place
                }
            }
            val values = ContentValues()
            values.put("name_nl", challengeGroup.nameNl)
            values.put("name_fr", challengeGroup.nameFr)
            values.put("name_de", challengeGroup.nameDe)
            values.put("name_en", challengeGroup.nameEn)

            values.put("desc_nl", challengeGroup.descNl)
            values.put("desc_fr", challengeGroup.descFr)
            values.put("desc_de", challengeGroup.descDe)
            values.put("desc_en", challengeGroup.descEn)

            values.put("challenge_data", Gson().toJson(challengeGroup))
            values.put("number_routes", challenges.size)
            values.put("number_challenges", numberofchallenges)
            values.put("userid", userid)
            // Resetting added to the current time moves the updated group to the front of every
            // list ordered by added descending.
            values.put("added", System.currentTimeMillis())
            values.put("challenge_data", Gson().toJson(challengeGroup))
            values.put("version", challengeGroup.version)
            values.put("price", challengeGroup.price)
            values.put("active", challengeGroup.active)
            values.put("places", plaatsen)
            values.put("custom_icons", challengeGroup.customIcons)

            // The update happens outside a transaction. If the null assertions on challenges or
            // items throw earlier, nothing is written and the result is 0.
            val rows = this.database!!.update(
                    "challenge_groups",
                    values,
                    "_id=" + challengeGroup.id + " AND userid=" + userid, null)

            return rows.toLong()
        } catch (e: Exception) {
            return 0
        }

    }

    /**
     * Reports whether any row has this _id, using the cursor's row count; it returns false when
     * the query throws.
     */
    fun challengeGroupExists(id: Int, userid: Int): Boolean {
        try {
            val cursor = this.database!!.rawQuery("SELECT _id FROM challenge_groups WHERE _id = " + id, null)
            return cursor.count > 0
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * Inserts each group with its own id in one transaction and returns 1, or 0 with everything
     * rolled back. A plain insert of an id that already exists breaks the primary key.
     * SQLiteDatabase.insert turns that into -1 and skips the row, and the transaction continues.
     */
    fun insertChallengeGroups(challengeGroups: List<ChallengeGroup>, userid: Int): Long {

        var result: Long = 1
        this.database?.beginTransaction()
        try {
            for (challengegroup in challengeGroups) {

                var plaatsen = ""
                var numberofchallenges = 0
                // A group with null challenges, or a challenge with null items, throws here. That
                // aborts the whole batch, not just this group.
                val challenges = challengegroup.challenges!!
                for (challenge in challenges) {
                    numberofchallenges += challenge.items!!.size
                    if (plaatsen == "") {
                        plaatsen += challenge.place
                    } else {
                        plaatsen += ", " + challenge.place
                    }
                }

                val values = ContentValues()

                values.put("_id", challengegroup.id)
                values.put("name_nl", challengegroup.nameNl)
                values.put("name_fr", challengegroup.nameFr)
                values.put("name_de", challengegroup.nameDe)
                values.put("name_en", challengegroup.nameEn)

                values.put("desc_nl", challengegroup.descNl)
                values.put("desc_fr", challengegroup.descFr)
                values.put("desc_de", challengegroup.descDe)
                values.put("desc_en", challengegroup.descEn)

                values.put("challenge_data", Gson().toJson(challengegroup))
                values.put("number_routes", challenges.size)
                values.put("number_challenges", numberofchallenges)
                values.put("userid", userid)
                // Every group in one batch gets its own currentTimeMillis reading; within a batch
                // these readings can be equal or increase.
                values.put("added", System.currentTimeMillis())
                values.put("version", challengegroup.version)
                values.put("price", challengegroup.price)
                values.put("active", challengegroup.active)
                values.put("places", plaatsen)
                values.put("custom_icons", challengegroup.customIcons)

                this.database?.insert(
                        "challenge_groups",
                        null,
                        values)

            }
            this.database?.setTransactionSuccessful()
        } catch (e: Exception) {
            result = 0
        } finally {
            this.database?.endTransaction()
        }

        return result
    }


    /**
     * DELETE removes all rows but keeps the table. Ids are supplied by the server data, so a later
     * reload reuses them without conflict.
     */
    fun emptyPremiumRoutes() {
        try {
            this.database!!.execSQL("delete from suggested_routes")
        } catch (e: Exception) {
        }

    }

    /**
     * Physically removes every saved route of every user, including soft-deleted ones, which the
     * soft-delete path in deleteSavedRoute would otherwise keep.
     */
    fun emptyMyRoutes() {
        try {
            this.database!!.execSQL("delete from saved_routes")
        } catch (e: Exception) {
        }

    }

    /**
     * Rows go but the AUTOINCREMENT counter in sqlite_sequence stays. After a reload through
     * insertAllPoi, new ids continue above the old highest id and do not restart at 1.
     */
    fun emptyPoi() {
        try {
            this.database!!.execSQL("delete from poi")
        } catch (e: Exception) {
        }

    }

    /**
     * Inserts the whole list in one transaction, without an _id, so SQLite assigns the ids. It
     * returns 1, or 0 with nothing kept. With a null handle the transaction call is skipped, the
     * insert throws, and the result is 0.
     */
    fun insertAllPoi(pois: List<Poi>): Long {

        var result: Long = 1
        this.database?.beginTransaction()
        try {
            for (poi in pois) {

                val values = ContentValues()

                values.put("name", poi.name)
                values.put("desc", poi.desc)
                values.put("website", poi.website)
                values.put("lat", poi.lat)
                values.put("lon", poi.lon)
                values.put("image_url", poi.image_url)
                values.put("poitype_name", poi.poitype)
                values.put("poigroup_name", poi.poigroup)
                values.put("type_id", poi.type_id)
                values.put("group_order", poi.group_order)

                values.put("place", poi.place)
                values.put("street", poi.street)
                values.put("housenumber", poi.housenumber)
                values.put("postal_code", poi.postal_code)

                this.database!!.insert("poi", null, values)

            }
            this.database?.setTransactionSuccessful()
        } catch (e: Exception) {
            result = 0
        } finally {
            this.database?.endTransaction()
        }

        return result
    }

    /**
     * Counts all points of interest through the cursor's row count; it returns 0 on error.
     */
    val numberOfPoi: Int
        get() {
            try {
                val c = this.database!!.rawQuery("SELECT _id FROM poi", null)
                return c.count
            } catch (e: Exception) {
                return 0
            }

        }

    /**
     * Searches the localities table for a substring in either the name or the postcode. For
     * example "90" matches the postcode 9000 and any name containing "90". The text is bound as a
     * parameter, but % and _ typed by the user still act as LIKE wildcards, and an empty string
     * matches every row.
     */
    fun searchPlace(searchString: String): List<SearchPlace>? {
        try {
            val queryStringLocalities = "SELECT a._id, a.hoofdgemeente_id, a.naam, a.postcode, a.lat, a.lon FROM localities a WHERE a.naam LIKE ? OR a.postcode LIKE ? ORDER BY a.naam ASC"

            val c = this.database!!.rawQuery(queryStringLocalities, arrayOf("%$searchString%", "%$searchString%"))
            val localities = ArrayList<SearchPlace>()
            var locality = SearchPlace()
            c.moveToFirst()
            while (!c.isAfterLast) {
                locality = SearchPlace()
                // Columns 0 and 1 are selected but never read; only postcode, name and the two
                // coordinates reach the result.
                locality.postcode = c.getString(3)
                locality.name = c.getString(2)
                locality.lat = c.getDouble(4)
                locality.lng = c.getDouble(5)
                localities.add(locality)

                c.moveToNext()
            }
            // An empty result is returned as null
            if (localities.size >= 1) {
                return localities
            }
        } catch (e: Exception) {
            return null
        }

        return null
    }


    /**
     * Builds a Poi from the row with that id. When no row matches it returns a fresh, empty Poi
     * and not null; null is returned only when the query throws. Position 10, group_order, is not
     * copied.
     */
    fun getPoiById(language: String, id: Int): Poi? {
        try {
            val c = this.database?.rawQuery("SELECT * FROM poi WHERE _id = '" + id + "'", null)

            var poi = Poi()
            c?.moveToFirst()
            while (c != null && !c.isAfterLast) {
                poi = Poi()
                poi.id = c.getInt(0)
                poi.name = c.getString(1)
                poi.desc = c.getString(2)
                poi.website = c.getString(3)
                poi.poitype = c.getString(7)
                poi.poigroup = c.getString(8)
                poi.lat = c.getDouble(4)
                poi.lon = c.getDouble(5)
                poi.image_url = c.getString(6)
                poi.type_id = c.getInt(9)
                poi.place = c.getString(11)
                poi.street = c.getString(12)
                poi.housenumber = c.getString(13)
                poi.postal_code = c.getString(14)
                c.moveToNext()
            }
            return poi
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Maps every row in table order (there is no ORDER BY) with the same positions as getPoiById,
     * and returns null only on error.
     */
    fun getAllPoi(language: String): List<Poi>? {
        try {
            val c = this.database?.rawQuery("SELECT * FROM poi", null)

            val pois = ArrayList<Poi>()
            var poi = Poi()
            c?.moveToFirst()
            while (c != null && !c.isAfterLast) {
                poi = Poi()
                poi.id = c.getInt(0)
                poi.name = c.getString(1)
                poi.desc = c.getString(2)
                poi.website = c.getString(3)
                poi.poitype = c.getString(7)
                poi.poigroup = c.getString(8)
                poi.lat = c.getDouble(4)
                poi.lon = c.getDouble(5)
                poi.image_url = c.getString(6)
                poi.type_id = c.getInt(9)
                poi.place = c.getString(11)
                poi.street = c.getString(12)
                poi.housenumber = c.getString(13)
                poi.postal_code = c.getString(14)
                pois.add(poi)
                c.moveToNext()
            }
            return pois
        } catch (e: Exception) {
            return null
        }

    }

    fun getAllPoiTypes(language: String): List<PoiTypeVfWk>? {
        try {
            // DISTINCT applies to the (name, type_id) pair, so one type name stored with two type
            // ids gives two entries. Sorting by group_order then name fixes the order in which the
            // types are returned.
            val c = this.database?.rawQuery("SELECT DISTINCT poitype_name, type_id FROM poi ORDER BY group_order ASC, poitype_name ASC", null)

            val pois = ArrayList<PoiTypeVfWk>()
            var poi = PoiTypeVfWk()
            c?.moveToFirst()
            while (c != null && !c.isAfterLast) {
                poi = PoiTypeVfWk()
                poi.id = c.getInt(1)
                poi.name = c.getString(0)
                pois.add(poi)
                c.moveToNext()
            }
            return pois
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Inserts the user's routes in one transaction and returns 1, or 0 with nothing kept. Every
     * row is written as not deleted, and ids are assigned by SQLite. The date columns are filled
     * from millisecond numbers rather than Date objects.
     */
    fun insertAllMyRoutes(routes: List<LocalSavedRoute>): Long {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var result: Long = 1
        this.database?.beginTransaction()

        try {
            for (route in routes) {

                val values = ContentValues()

                values.put("name", route.name)
                values.put("distance", route.distance)
                values.put("lat", route.latitude)
                values.put("lon", route.longitude)
                values.put("nodestring", route.fetchcode)
                // DateFormat.format accepts a Number and treats it as epoch milliseconds, which is
                // why a raw millisecond field can be formatted directly here.
                values.put("added", format.format(route.date_in_milliseconds))
                values.put("userid", route.userid)
                values.put("controlcode", route.controlcode)
                values.put("timestamp_ms", format.format(route.timestamp))
                values.put("deleted", 0)
                values.put("routesource", route.routesource)
                values.put("description", route.description)
                values.put("node_coords", route.node_coords)


                this.database!!.insert("saved_routes", null, values)

            }
            this.database?.setTransactionSuccessful()
        } catch (e: Exception) {
            result = 0
        } finally {
            this.database?.endTransaction()
        }

        return result
    }

    /**
     * Inserts server routes with their own ids in one transaction and returns 1, or 0 with nothing
     * kept. A route without a fetchCode but with a path gets the path's JSON as its fetchCode.
     * This change is made on the caller's object, not on a copy. Images are stored as JSON, and
     * lastUpdate becomes added.
     */
    fun insertAllPremiumRoutes(routes: List<SuggestedRouteApi>): Long {

        val gson = Gson()
        var result: Long = 1
        this.database?.beginTransaction()
        try {
            for (route in routes) {

                if (route.fetchCode == null || route.fetchCode == "") {
                    if (route.path != null) {
                        val json = gson.toJson(route.path)
                        route.fetchCode = json
                    }
                }

                val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                val values = ContentValues()

                values.put("_id", route.id)

                values.put("name_nl", route.nameNl)
                values.put("name_fr", route.nameFr)
                values.put("name_de", route.nameDe)
                values.put("name_en", route.nameEn)

                values.put("desc_nl", route.descriptionNl)
                values.put("desc_fr", route.descriptionFr)
                values.put("desc_de", route.descriptionDe)
                values.put("desc_en", route.descriptionEn)

                values.put("location", route.place)
                // Every premium route is stored with the country code "be", whatever the input
                // holds.
                values.put("country", "be")
                values.put("street", route.street)
                values.put("number", route.nr)
                values.put("zipcode", route.postalCode)
                values.put("distance", route.totalDistance)

                values.put("lat", route.startLatitude)
                values.put("lon", route.startLongitude)
                values.put("nodestring", route.fetchCode)
                values.put("images", gson.toJson(route.images))
                values.put("added", route.lastUpdate)
                values.put("routekind", route.kind)

                this.database?.insert("suggested_routes", null, values)

            }
            this.database?.setTransactionSuccessful()
        } catch (e: Exception) {
            result = 0
        } finally {
            this.database?.endTransaction()
        }

        return result
    }


    /**
     * Counts stored premium routes and returns 0 on error; the counting works the same way as
     * numberOfPoi.
     */
    val numberOfSuggestedRoutes: Int
        get() {

            try {
                val c = this.database!!.rawQuery("SELECT _id FROM suggested_routes", null)

                return c.count
            } catch (e: Exception) {
                return 0
            }

        }

    /**
     * Counts rows in the nodes table, and returns 0 on error.
     */
    val numberOfNodes: Int
        get() {

            try {
                val c = this.database!!.rawQuery("SELECT _id FROM nodes", null)

                return c.count
            } catch (e: Exception) {
                return 0
            }

        }

    val allNodes: List<Node>?
        get() {

            try {
                // The inner join leaves out nodes that have no mapping row. Sorting by node id
                // descending keeps all rows of one node next to each other, which the id-change
                // grouping below depends on. Positions 5 and 6 are selected but not read.
                val c = this.database?.rawQuery("SELECT a._id, a.lat, a.lon, a.label, a.net, b._id, b.ouder, b.buur, b.track, a.signed  FROM nodes a, mappings b WHERE a._id = b.ouder ORDER BY a._id DESC", null)
                c?.moveToFirst()
                var neighbours = ArrayList<NodeNeighbour>()
                var previousNode = Node()
                var currentNode = Node()
                val nodesList = ArrayList<Node>()

                var savedId = 0
                var currentId = 0
                var idx = 0
                while (c != null && !c.isAfterLast) {
                    // Each row's neighbour is appended to the shared list before the id check.
                    // That is why, when the id changes, the last entry has to be taken back off
                    // the previous node.
                    val nodeNeighbour = NodeNeighbour()
                    nodeNeighbour.neighbourId = c.getInt(7)
                    nodeNeighbour.trackId = c.getInt(8)
                    neighbours.add(nodeNeighbour)
                    currentNode = Node()
                    currentNode.properties.id = c.getInt(0)
                    currentNode.properties.label = c.getString(3)
                    // Coordinates are added as latitude then longitude, and the net column becomes
                    // the region.
                    currentNode.geometry.coordinates.add(c.getDouble(1))
                    currentNode.geometry.coordinates.add(c.getDouble(2))
                    currentNode.properties.region = c.getString(4)

                    currentNode.properties.userId = 0
                    currentNode.properties.color = "#ffffff"
                    currentNode.properties.signed = c.getInt(9)
                    // All rows of the same id get this one shared list. The instance that is
                    // finally kept therefore carries every neighbour collected for its id.
                    currentNode.properties.neighbours = neighbours

                    if (idx == 0) {
                        savedId = c.getInt(0)
                        currentId = c.getInt(0)
                    } else {
                        currentId = c.getInt(0)
                    }

                    // A new node id closes the previous node and its neighbour list
                    if (currentId != savedId) {
                        previousNode.properties.neighbours = neighbours
                        // Example: rows for node 5 with neighbours A and B, then node 3 with
                        // neighbour C. When the node 3 row arrives the shared list holds A, B and
                        // C. Removing the last entry leaves node 5 with A and B, and C moves into
                        // a fresh list for node 3.
                        previousNode.properties.neighbours.removeAt(previousNode.properties.neighbours.size - 1)
                        nodesList.add(previousNode)
                        neighbours = ArrayList()
                        savedId = currentId
                        // Start the new neighbour list with this row's neighbour
                        val firstNeighbour = NodeNeighbour()
                        firstNeighbour.neighbourId = c.getInt(7)
                        firstNeighbour.trackId = c.getInt(8)
                        neighbours.add(firstNeighbour)
                        currentNode.properties.neighbours = neighbours
                    }

                    idx++
                    c.moveToNext()
                    // previousNode always ends up as the latest instance for the current id. That
                    // instance, with its full neighbour list, is the one stored when the next id
                    // appears.
                    previousNode = currentNode
                }
                // The last node is never followed by an id change, so it has to be appended after
                // the loop, when there were rows at all.
                if (idx > 0) nodesList.add(currentNode) //THIS IS SKIPPED IN THE LOOP
                return nodesList
            } catch (e: Exception) {
                return null
            }

        }

    val allTracks: List<Track>?
        get() {

            try {
                // Fills only id from position 0 and distance from position 3. The geometry text at
                // position 2 is parsed separately by getTrackForPath.
                val c = this.database?.rawQuery("SELECT * FROM tracks", null)
                c?.moveToFirst()

                val tracks = ArrayList<Track>()

                while (c != null && !c.isAfterLast) {
                    val track = Track()
                    track.properties.id = c.getInt(0)
                    track.properties.distance = c.getDouble(3)

                    tracks.add(track)
                    c.moveToNext()
                }

                return tracks
            } catch (e: Exception) {
                return null
            }

        }

    val minMaxSuggestedRoutes: List<Int>
        get() {

            val results = ArrayList<Int>()
            try {
                // The result holds the maximum first and the minimum second. Both are read as
                // integers, so a maximum distance of 12.8 becomes 12. The list is empty only if
                // the query throws.
                val c = this.database!!.rawQuery("SELECT MAX(distance), MIN(distance) FROM suggested_routes", null)
                c.moveToFirst()

                while (!c.isAfterLast) {
                    results.add(c.getInt(0))
                    results.add(c.getInt(1))
                    c.moveToNext()
                }

            } catch (e: Exception) {
            }

            return results
        }

    /**
     * Turns the geometry text of the given track into points. The text is split on commas into
     * pairs, and each pair on a space. Example: "51.0 4.3, 51.1 4.4" gives the points (51.0, 4.3)
     * and (51.1, 4.4). Any badly formed pair makes the whole result null.
     */
    fun getTrackForPath(trackId: Int): ArrayList<LatLng>? {
        try {
            val c = this.database?.rawQuery("SELECT * FROM tracks WHERE _id = ($trackId)", null)
            c?.moveToFirst()

            val latLngs = ArrayList<LatLng>()

            while (c != null && !c.isAfterLast) {
                val lineString = c.getString(2)
                val rawLatLng = lineString.split(",").toTypedArray()

                for (ll in rawLatLng) {
                    // The predicate removes leading and trailing spaces and any control
                    // characters, such as newlines, left around each pair after the comma split.
                    val llTrimmed = ll.trim { it <= ' ' }
                    var lat = llTrimmed.split(" ").toTypedArray()[0]
                    // A pair with no space has no second part, so this index throws and the catch
                    // returns null for the whole track.
                    var lng = llTrimmed.split(" ").toTypedArray()[1]

                    lat = lat.replace(",", ".")
                    lng = lng.replace(",", ".")

                    latLngs.add(LatLng(lat.toDouble(), lng.toDouble()))
                }
                c.moveToNext()
            }
            return latLngs
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Inserts one saved route and returns its new row id, -1 if SQLite rejects it, or 0 if an
     * exception is thrown. This includes a null added or timestampDate, since both are required
     * Date values here, unlike in insertAllMyRoutes.
     */
    fun insertSavedRoute(route: LocalSavedRoute): Long {
        try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val values = ContentValues()
            values.put("name", route.name)
            values.put("distance", route.distance)
            values.put("lat", route.latitude)
            values.put("lon", route.longitude)
            values.put("nodestring", route.fetchcode)
            values.put("added", format.format(route.added!!))
            values.put("userid", route.userid)
            values.put("controlcode", route.controlcode)
            values.put("timestamp_ms", format.format(route.timestampDate!!))
            values.put("deleted", 0)
            values.put("routesource", route.routesource)
            values.put("description", route.description)
            values.put("node_coords", route.node_coords)

            return this.database!!.insert("saved_routes", null, values)
        } catch (e: Exception) {
            return 0
        }

    }

    fun getSuggestedRoutesWithFilter(minDistance: Int, maxDistance: Int, place: SearchPlace, language: String): List<SuggestedRouteApi> {
        try {
            // The language is appended to column names, so it must be one of nl, fr, de or en. Any
            // other value names a missing column, the query throws, and an empty list is returned.
            // The distance bounds include both ends.
            var query = "SELECT DISTINCT a._id, a.name_$language, a.desc_$language, a.location, a.country, a.street, a.number, a.zipcode, a.distance, a.lat, a.lon, a.nodestring, a.images, a.added, a.routekind FROM suggested_routes a WHERE distance >= $minDistance AND distance <= $maxDistance"
            var args: Array<String>? = null
            var filterbydistance = true
            // A place at exactly 0.0, 0.0 means there is no location. The search then matches the
            // place name inside the route name for that language and does not filter by distance.
            // A null name throws and gives an empty list.
            if (place.lat == 0.0 && place.lng == 0.0) {

                query = "$query AND name_$language LIKE ?"
                args = arrayOf("%${place.name!!.trim()}%")
                filterbydistance = false
            }
            val c = this.database!!.rawQuery(query, args)
            c.moveToFirst()

            val routes = ArrayList<SuggestedRouteApi>()

            while (!c.isAfterLast) {

                if (filterbydistance) {
                    val distance = GeoCalculations.calculateDistance(place.lat, place.lng, c.getDouble(9), c.getDouble(10))
                    // Only routes whose start lies strictly under 10 units from the place are
                    // kept, in whatever unit GeoCalculations.calculateDistance returns. The
                    // computed value is passed as the route's last constructor argument.
                    if (distance < 10) {
                        var id = c.getInt(0)
                        var name = c.getString(1)
                        var routeDistance = c.getDouble(8)
                        var startlat = c.getDouble(9)
                        var startlon = c.getDouble(10)
                        var street = c.getString(5)
                        var nr = c.getString(6)
                        var postcode = c.getString(7)
                        var plaats = c.getString(3)
                        var description = c.getString(2)
                        // A TypeToken keeps the element type, so Gson rebuilds
                        // SuggestedRouteApiImage objects rather than generic maps.
                        var images: List<SuggestedRouteApiImage>? = Gson().fromJson(c.getString(12), object : TypeToken<List<SuggestedRouteApiImage>>() {

                        }.type)
                        var routekind = c.getString(14)
                        // Only the selected language fills the name and description slots, the
                        // other language slots get empty strings, and no fetch code is passed on
                        // this path.
                        routes.add(SuggestedRouteApi(
                                id,
                                name,
                                "",
                                "",
                                "",
                                routeDistance,
                                startlat,
                                startlon,
                                street,
                                nr,
                                postcode,
                                plaats,
                                description,
                                "",
                                "",
                                "",
                                "",
                                "",
                                null,
                                images,
                                "",
                                0,
                                routekind,
                                null,
                                1,
                                null,
                                distance

                        ))
                    }

                } else {
                    var id = c.getInt(0)
                    var name = c.getString(1)
                    var routeDistance = c.getDouble(8)
                    var startlat = c.getDouble(9)
                    var startlon = c.getDouble(10)
                    var street = c.getString(5)
                    var nr = c.getString(6)
                    var postcode = c.getString(7)
                    var plaats = c.getString(3)
                    var description = c.getString(2)
                    var images: List<SuggestedRouteApiImage>? = Gson().fromJson(c.getString(12), object : TypeToken<List<SuggestedRouteApiImage>>() {

                    }.type)
                    var routekind = c.getString(14)
                    routes.add(SuggestedRouteApi(
                            id,
                            name,
                            "",
                            "",
                            "",
                            routeDistance,
                            startlat,
                            startlon,
                            street,
                            nr,
                            postcode,
                            plaats,
                            description,
                            "",
                            "",
                            "",
                            "",
                            "",
                            null,
                            images,
                            "",
                            0,
                            routekind,
                            null,
                            1,
                            null,
                            null

                    ))
                }

                c.moveToNext()
            }
            // Distance searches are returned nearest first by distanceToMe. Name searches, which
            // carry no distance, are returned by id, highest first.
            if (filterbydistance) {
                if (routes.size > 1) {
                    routes.sortBy { it.distanceToMe }
                }
            } else {
                if (routes.size > 1) {
                    routes.sortByDescending { it.id }
                }
            }
            return routes
        } catch (e: Exception) {
            return ArrayList()
        }

    }

    fun getSuggestedRouteById(routeId: Int, language: String): SuggestedRouteApi? {
        try {
            // Uses the same language rule as getSuggestedRoutesWithFilter. Here the stored
            // nodestring is passed on as the fetch code, so a route opened by id can be rebuilt.
            var query = "SELECT DISTINCT a._id, a.name_$language, a.desc_$language, a.location, a.country, a.street, a.number, a.zipcode, a.distance, a.lat, a.lon, a.nodestring, a.images, a.added, a.routekind FROM suggested_routes a WHERE a._id = $routeId"

            val c = this.database!!.rawQuery(query, null)
            c.moveToFirst()
            var route: SuggestedRouteApi? = null

            while (!c.isAfterLast) {

                var id = c.getInt(0)
                var name = c.getString(1)

                var routeDistance = c.getDouble(8)
                var startlat = c.getDouble(9)
                var startlon = c.getDouble(10)
                var street = c.getString(5)
                var nr = c.getString(6)
                var postcode = c.getString(7)
                var plaats = c.getString(3)
                var description = c.getString(2)
                var fetchcode = c.getString(11)
                var images: List<SuggestedRouteApiImage> = Gson().fromJson(c.getString(12), object : TypeToken<List<SuggestedRouteApiImage>>() {

                }.type)
                var routekind = c.getString(14)
                route = SuggestedRouteApi(
                        id,
                        name,
                        "",
                        "",
                        "",
                        routeDistance,
                        startlat,
                        startlon,
                        street,
                        nr,
                        postcode,
                        plaats,
                        description,
                        "",
                        "",
                        "",
                        "",
                        fetchcode,
                        null,
                        images,
                        "",
                        0,
                        routekind,
                        null,
                        1,
                        null,
                        null

                )

                c.moveToNext()
            }


            // Returns null when no row has that id. If more than one row matched, the route from
            // the last row would be the one returned.
            return route
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Counts the user's routes that are not deleted: routesource 2 when showOnlineRoutes is true,
     * 1 otherwise. It returns 0 on error.
     */
    fun getNumberOfSavedRoutes(userid: Int, showOnlineRoutes: Boolean): Int {
        try {
            var query = "SELECT * FROM saved_routes WHERE deleted = 0 AND userid = " + userid + " AND routesource = 2"


            if (!showOnlineRoutes) {
                query = "SELECT * FROM saved_routes WHERE deleted = 0 AND userid = " + userid + " AND routesource = 1"
            }
            val c = this.database!!.rawQuery(query, null)
            return c.count
        } catch (e: Exception) {
            return 0
        }

    }

    /**
     * Selects the user's routes, newest id first. The default is local routes (source 1) that are
     * not deleted, and withDeleted adds the deleted ones. withOnlineRoutes replaces both choices
     * with non-deleted source 2 routes, so true, true gives online routes only. It returns null if
     * a date fails to parse.
     */
    fun getAllLocalSavedRoutes(userid: Int, withDeleted: Boolean, withOnlineRoutes: Boolean): List<LocalSavedRoute>? {
        try {
            var query = "SELECT * FROM saved_routes WHERE userid = " + userid + " AND deleted = 0 AND routesource = 1 ORDER BY _id DESC"

            if (withDeleted)
                query = "SELECT * FROM saved_routes WHERE userid = " + userid + " AND routesource = 1 ORDER BY _id DESC"

            if (withOnlineRoutes) {
                query = "SELECT * FROM saved_routes WHERE userid = " + userid + " AND deleted = 0 AND routesource = 2 ORDER BY _id DESC"
            }
            val c = this.database?.rawQuery(query, null)
            val routes = ArrayList<LocalSavedRoute>()
            var route = LocalSavedRoute()
            val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            c?.moveToFirst()
            while (c != null && !c.isAfterLast) {
                route = LocalSavedRoute()
                route.id = c.getInt(0)
                route.name = c.getString(1)
                route.distance = c.getDouble(2)
                route.latitude = c.getDouble(3)
                route.longitude = c.getDouble(4)
                route.fetchcode = c.getString(5)
                route.added = mydatebe.parse(c.getString(6))
                route.userid = c.getInt(7)
                route.controlcode = c.getString(8)
                // Called only after added has been parsed onto the route, and its timestamp
                // counterpart below only after timestampDate is parsed.
                route.dateInMilliseconds()
                route.deleted = c.getInt(9)
                route.timestampDate = mydatebe.parse(c.getString(10))
                route.timestampInMilliseconds()
                route.routesource = c.getInt(11)
                route.description = c.getString(12)
                routes.add(route)
                c.moveToNext()
            }

            return routes
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Same mapping as getAllLocalSavedRoutes but always for local routes (source 1), and it also
     * reads node_coords at position 13 so the stored coordinates reach the sync data.
     */
    fun getAllLocalSavedRoutesForSync(userid: Int, withDeleted: Boolean): List<LocalSavedRoute>? {
        try {
            var query = "SELECT * FROM saved_routes WHERE userid = " + userid + " AND deleted = 0 AND routesource = 1  ORDER BY _id DESC"

            if (withDeleted)
                query = "SELECT * FROM saved_routes WHERE userid = " + userid + " AND routesource = 1 ORDER BY _id DESC"

            val c = this.database?.rawQuery(query, null)
            val routes = ArrayList<LocalSavedRoute>()
            var route = LocalSavedRoute()
            val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            c?.moveToFirst()
            while (c != null && !c.isAfterLast) {
                route = LocalSavedRoute()
                route.id = c.getInt(0)
                route.name = c.getString(1)
                route.distance = c.getDouble(2)
                route.latitude = c.getDouble(3)
                route.longitude = c.getDouble(4)
                route.fetchcode = c.getString(5)
                route.added = mydatebe.parse(c.getString(6))
                route.userid = c.getInt(7)
                route.controlcode = c.getString(8)
                route.dateInMilliseconds()
                route.deleted = c.getInt(9)
                route.timestampDate = mydatebe.parse(c.getString(10))
                route.timestampInMilliseconds()
                route.routesource = c.getInt(11)
                route.description = c.getString(12)
                route.node_coords = c.getString(13)
                routes.add(route)
                c.moveToNext()
            }

            return routes
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Looks up any saved route by id, whatever its user or deleted flag. When no row matches it
     * returns an empty LocalSavedRoute rather than null; null means the query or a date parse
     * failed.
     */
    fun getLocalSavedRouteById(id: Int): LocalSavedRoute? {
        try {
            var query = "SELECT * FROM saved_routes WHERE _id = " + id

            val c = this.database?.rawQuery(query, null)
            var route = LocalSavedRoute()
            val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            c?.moveToFirst()
            while (c != null && !c.isAfterLast) {
                route = LocalSavedRoute()
                route.id = c.getInt(0)
                route.name = c.getString(1)
                route.distance = c.getDouble(2)
                route.latitude = c.getDouble(3)
                route.longitude = c.getDouble(4)
                route.fetchcode = c.getString(5)
                route.added = mydatebe.parse(c.getString(6))
                route.userid = c.getInt(7)
                route.controlcode = c.getString(8)
                route.dateInMilliseconds()
                route.deleted = c.getInt(9)
                route.timestampDate = mydatebe.parse(c.getString(10))
                route.timestampInMilliseconds()
                route.routesource = c.getInt(11)
                route.description = c.getString(12)

                c.moveToNext()
            }

            return route
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Renames one route and stamps timestamp_ms with the current time. A null name is stored as
     * NULL. It returns the number of rows changed, which is 0 for an unknown id or on error.
     */
    fun updateSavedRoute(routeid: Int, newname: String?): Long {
        try {
            val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            val values = ContentValues()
            values.put("name", newname)
            values.put("timestamp_ms", mydatebe.format(Date()))

            return this.database!!.update(
                    "saved_routes",
                    values,
                    "_id=" + routeid, null).toLong()
        } catch (e: Exception) {
            return 0
        }

    }

    /**
     * Soft-deletes by setting deleted to 1 and stamping timestamp_ms now. The row stays in the
     * table, so the withDeleted reads and getLocalSavedRouteById still return it, while the
     * default reads and counts leave it out.
     */
    fun deleteSavedRoute(routeid: Int): Long {
        try {
            val mydatebe = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            val values = ContentValues()
            values.put("deleted", 1)
            values.put("timestamp_ms", mydatebe.format(Date()))

            return this.database!!.update(
                    "saved_routes",
                    values,
                    "_id=" + routeid, null).toLong()
        } catch (e: Exception) {
            return 0
        }

    }

    /**
     * Closes the handle opened by openOrCreateDb. The field keeps the closed object, so until
     * openOrCreateDb runs again, later calls throw inside their try blocks and return their
     * fallback values.
     */
    override fun close() {
        if (this.database != null) this.database!!.close()
    }
}
