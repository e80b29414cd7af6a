/*
 * Runs the app's own routing, saved-route, hashing and dialog code under Robolectric, with the
 * StandIn rule supplying the server that the login, download and registration calls reach. The
 * routing test first downloads the route network through Helper, as the login does. It reads nodes
 * and tracks through DbHelper and then plans paths from them. The hashing test goes through the
 * shared signedIn helper, so the password hash it checks is the one the server recorded during
 * registration. The dialog test shows dialogs through Helper and reaches their buttons through
 * ShadowDialog.getLatestDialog, so each check acts on the dialog shown just before it.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import be.misano.LoginActivity
import be.misano.R
import be.misano.StandIn
import be.misano.launch
import be.misano.signedIn
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the jobs rest on, through this code as the app calls it. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * JUnit finds rules only through a public field or getter, so the annotation targets the
     * Kotlin property's getter; its server is the one signedIn registers against and whose users
     * list the hash test reads.
     */
    @get:Rule val standIn = StandIn()
    /**
     * A getter rather than a stored value, so every use asks Robolectric for the application of
     * the test that is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun routingFindsThePathAndDistanceBetweenNodes() {
        // the route network as the login downloads it
        assertTrue(Helper.downloadLatestDb(context, Helper.getLatestDbVersion(), Helper.getCurrentDbVersion(context)))
        // The name passed is the version stored by the download just before; the !! makes the test
        // fail at once if no version was recorded.
        val network = DbHelper(context, Helper.getCurrentDbVersion(context)!!).apply { openOrCreateDb() }
        val nodes = network.allNodes!!
        val tracks = network.allTracks!!
        // Both lists are read before close, so the rest of the test works on objects in memory
        // only.
        network.close()

        // the suggested route Abdijwandeling, 101-102-103-108-107-106-101, 4.257 km, planned by its turning nodes
        val path = Helper.convertNodeIdsToPath(listOf(101, 103, 108, 106, 101), nodes, tracks, context)!!
        // Each leg lists both its end nodes, so a turning node appears twice: 103 ends the first
        // leg and starts the second, and the intermediate 102 and 107 are filled in by the
        // planner.
        assertEquals(listOf(listOf(101, 102, 103), listOf(103, 108), listOf(108, 107, 106), listOf(106, 101)),
            path.map { segment -> segment.nodes.map { it.properties.id } })
        // A leg of n nodes has n - 1 tracks: the three-node leg 101-102-103 holds two tracks, and
        // the two-node leg 103-108 holds one.
        assertEquals(listOf(listOf(201, 202), listOf(218), listOf(206, 205), listOf(216)), path.map { it.trackIds })
        // The route length is the sum of the leg distances, checked to within 0.001 km.
        assertEquals(4.257, path.sumOf { it.distance }, 0.001)
        // A leg made of a single track carries exactly that track's stored distance, here track
        // 218 between 103 and 108.
        assertEquals(tracks.first { it.properties.id == 218 }.properties.distance, path[1].distance, 0.001)

        // no path between nodes that no track joins, nor from a node to itself
        fun node(id: Int, lat: Double, vararg links: Pair<Int, Int>) = Node().apply {
            properties.id = id
            geometry.coordinates.addAll(listOf(lat, 4.96))
            links.forEach { (to, track) -> properties.neighbours.add(NodeNeighbour().apply { neighbourId = to; trackId = track }) }
        }
        // Two separate pairs: 1-2 joined by track 7 and 3-4 joined by track 8, with nothing
        // linking the pairs.
        val islands = listOf(node(1, 51.04, 2 to 7), node(2, 51.05, 1 to 7), node(3, 51.06, 4 to 8), node(4, 51.07, 3 to 8))
        val islandTracks = listOf(7, 8).map { id -> Track().apply { properties.id = id; properties.distance = 1.1 } }
        // An unreachable target gives an empty list, not null.
        assertEquals(emptyList<Node>(), Routing.shortestPath(1, 4, islands, islandTracks))
        // A start and end on the same node gives null here, unlike the empty list above.
        assertNull(Helper.convertNodeIdsToPath(listOf(101, 101), nodes, tracks, context))

        // a network whose lowest node is a dead end (the last one read): each node keeps its own neighbours
        context.openOrCreateDatabase("deadend.db", Context.MODE_PRIVATE, null).apply {
            execSQL("CREATE TABLE nodes (_id INTEGER, lat REAL, lon REAL, label TEXT, net TEXT, signed INTEGER)")
            execSQL("CREATE TABLE mappings (_id INTEGER, ouder INTEGER, buur INTEGER, track INTEGER)")
            // Nodes 1 to 3 at latitudes 51.05, 51.06 and 51.07, each labelled with its own id.
            for (id in 1..3) execSQL("INSERT INTO nodes VALUES (?, ?, 4.96, ?, 'averbode', 1)", arrayOf(id, 51.04 + id / 100.0, "$id"))
            // Each link is stored once per direction, four rows for the two links, with row ids 1
            // to 4.
            listOf(listOf(1, 2, 7), listOf(2, 1, 7), listOf(2, 3, 8), listOf(3, 2, 8)).forEachIndexed { i, m ->
                execSQL("INSERT INTO mappings VALUES (?, ?, ?, ?)", arrayOf(i + 1, m[0], m[1], m[2])) }
            close()
        }
        val deadEnd = DbHelper(context, "deadend").run { openOrCreateDb(); allNodes!!.also { close() } }
        // Comparing sets ignores the order and repetition of neighbours; associate keeps only the
        // last node for any repeated id.
        assertEquals(mapOf(3 to setOf(2), 2 to setOf(1, 3), 1 to setOf(2)),
            deadEnd.associate { n -> n.properties.id to n.properties.neighbours.map { it.neighbourId }.toSet() })
    }

    @Test
    fun savedRouteIsWrittenAndReadBack() {
        val db = DbHelper(context, "SavedRoutes").apply { openOrCreateDb(); createSavedRoutesTable() }
        // Inserts the route and copies the returned row id, narrowed to Int, into id, so later
        // asserts can match rows.
        fun save(name: String, userid: Int) = LocalSavedRoute().apply {
            this.name = name
            this.userid = userid
            distance = 4.257
            latitude = 51.042
            longitude = 4.962
            fetchcode = "101-102-103-108-107-106-101"
            added = Date()
            timestampDate = Date()
            controlcode = "$userid.wk.abcdef.1"
            node_coords = "51.042,4.962;51.043,4.971"
            routesource = 1
            id = db.insertSavedRoute(this).toInt()
        }
        val first = save("Jan's lus", 1001)
        val second = save("Heide", 1001)
        // Belongs to another user id, so it must not show up in the lists for 1001.
        save("Someone else's", 1002)

        val read = db.getAllLocalSavedRoutesForSync(1001, false)!!
        // The later insert comes first in the list read back.
        assertEquals(listOf(second.id, first.id), read.map { it.id })
        val back = read.last()
        assertEquals(listOf("Jan's lus", "101-102-103-108-107-106-101", "1001.wk.abcdef.1", "51.042,4.962;51.043,4.971"),
            listOf(back.name, back.fetchcode, back.controlcode, back.node_coords))
        assertEquals(listOf(4.257, 51.042, 4.962), listOf(back.distance, back.latitude, back.longitude))
        // Compared at whole-second precision on both sides, so any sub-second loss in storage does
        // not fail the test.
        assertEquals(first.added!!.time / 1000, back.date_in_milliseconds / 1000)

        db.deleteSavedRoute(first.id)
        // The deleted row drops out of the list when the second argument is false.
        assertEquals(listOf(second.id), db.getAllLocalSavedRoutes(1001, false, false)!!.map { it.id })
        // With the second argument true the deleted row is still returned, marked deleted = 1.
        assertEquals(1, db.getAllLocalSavedRoutes(1001, true, false)!!.single { it.id == first.id }.deleted)
        db.updateSavedRoute(second.id, "Heide en bos")
        assertEquals("Heide en bos", db.getLocalSavedRouteById(second.id)!!.name)
        db.close()
    }

    @Test
    fun loginHashIsDoubleSha512() {
        // register and login send sha512("wk2020+" + sha512(password)); the login passes only when both agree
        signedIn(standIn.server, "an@example.be", "password123")
        // single() also asserts that exactly one user was registered on the server.
        val sent = standIn.server.users.single().password
        assertTrue(sent.startsWith("2e635c8e09f9035c") && sent.endsWith("27b14e0"))
        // 128 hex characters are the 64 bytes of a SHA-512 digest.
        assertEquals(128, sent.length)
        // a digest whose first byte is 0 keeps its leading zeros
        assertTrue(Helper.getSHA512("wandelen804").startsWith("00031433e446f47e"))
        // The length check shows that no leading zero was dropped when the digest was written as
        // hex.
        assertEquals(128, Helper.getSHA512("wandelen804").length)
    }

    @Test
    fun dialogButtonsHandTheirCodeToTheCallback() {
        // A launched activity serves as the owner of the dialogs shown below.
        val screen = launch(LoginActivity::class.java)
        val codes = ArrayList<String>()
        // Each call shows a new dialog and returns it, so every click below acts on its own
        // dialog.
        fun twoButtons(): Dialog {
            Helper.showMessageTwoButtons("Delete the route?", "Yes", "No", screen, true) { codes += it }
            return ShadowDialog.getLatestDialog()
        }
        twoButtons().findViewById<Button>(R.id.buttonTwoButton1Dialog).performClick()
        twoButtons().findViewById<Button>(R.id.buttonTwoButton2Dialog).performClick()
        // The back press cancels the third dialog, and the callback then receives "cancel".
        val cancelled = twoButtons().apply { onBackPressed() }
        // Runs the tasks posted to the main looper, so cancel and dismiss handling has finished
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("button1", "button2", "cancel"), codes)
        assertFalse(cancelled.isShowing)

        var typed: InputDialogResult? = null
        Helper.showInputTwoButtons("Name of the route", "Cancel", "Save", "name", screen, true) { typed = it }
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.inputDialog).setText("Abdijwandeling")
        input.findViewById<Button>(R.id.buttonTwoButton2InputDialog).performClick()
        // The result carries both the button that closed the dialog and the text typed into it.
        assertEquals(listOf("button2", "Abdijwandeling"), listOf(typed!!.buttonSource, typed!!.inputValue))
        assertFalse(input.isShowing)
    }
}
