/*
 * Robolectric tests that drive the app's challenge screens against the server held by the JUnit
 * rule, and check what the screens show and what the local database keeps. Most tests start with
 * playing(), which signs in once, saves the home screen in the lateinit home field, fakes a QR
 * scan result and types a voucher code. The question screens are built directly with the extras
 * the map would pass. Answers go in through type() or a tapped option, then confirmAnswer() and
 * scored() follow the result back to the stored ChallengeItem. Before each test the FileProvider's
 * static cache is emptied.
 */
package be.misano

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeItem
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.ResultCode
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.client.android.Intents
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import nl.dionsegijn.konfetti.KonfettiView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The challenge jobs: groups, vouchers and purchases, instructions, the question screens and the score. */
@RunWith(RobolectricTestRunner::class)
class ChallengesTest {
    @get:Rule val standIn = StandIn()
    /**
     * A getter, so each use reads the rule's current server instead of a value taken when the test
     * object is built, which happens before the rule runs.
     */
    private val server get() = standIn.server
    /**
     * Read on each access, so every test gets the application Robolectric created for it.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Id of the user stored on the device; the !! throws until signIn() or playing() has
     * registered someone.
     */
    private val userId get() = Helper.getUserData(app)!!.id

    /** Android starts each run of the app with an empty FileProvider cache; this JVM would keep an earlier test's folders. */
    @Before
    fun freshFileProvider() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    // ------------------------------------------------------------------ helpers

    private lateinit var home: BottomNavigationActivity

    /** The home screen once its start-up sync has downloaded the groups and its latest-challenge card shows one. */
    private fun signIn(): BottomNavigationActivity = signedIn(server).also { home = it }.also { home ->
        waitFor<Boolean> { Helper.getLastSyncMyRoutes(app) > 0 && !loading() && home.findViewById<TextView>(R.id.routename).text.isNotEmpty() }
        // Shown dialogs stay matchable by message() and dialog() until closed, so anything left
        // open here would answer a later lookup instead of the dialog the test is waiting for.
        dialogs().forEach { it.dismiss() } // the registration's message, read on the way
    }

    /**
     * ShadowDialog keeps every dialog shown during the test, closed ones too, so only those still
     * showing count.
     */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }
    /**
     * A progress dialog is told apart by its loaderText view; tests use this to wait until
     * background work has ended.
     */
    private fun loading() = dialogs().any { it.findViewById<View>(R.id.loaderText) != null }
    /** The showing dialog that holds view [id]. */
    private fun dialog(id: Int): Dialog = waitFor { dialogs().lastOrNull { it.findViewById<View>(id) != null } }
    /**
     * The view is looked up inside that dialog only; a missing id gives null, and the click then
     * throws.
     */
    private fun click(dialog: Dialog, id: Int) = dialog.findViewById<View>(id).performClick()
    /** The text of the one-button message shown, closed with its button. */
    private fun message(): String = dialog(R.id.messageOneButtonDialog).let { d ->
        d.findViewById<TextView>(R.id.messageOneButtonDialog).text.toString().also { click(d, R.id.buttonOneButtonDialog) }
    }
    /**
     * Formats a string resource with arguments, e.g. s(R.string.nrRoutes, "1") gives the
     * route-count text for one route.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * offline(true) marks the default network inactive, and offline(false) makes it active again.
     */
    private fun offline(on: Boolean) = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(!on)

    /** Scans a challenge QR link on the import tab and types [code] in the activation dialog. */
    private fun redeem(home: BottomNavigationActivity, groupId: Int, code: String) {
        // The QR scanner button sits on the import tab, so that tab is selected first.
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_import
        waitFor { home.findViewById<Button>(R.id.openQrCodeScanner) }.performClick()
        // The scanner starts for a result, and Robolectric queues that start among the plain
        // started activities too. Taking it off that second queue keeps the later next(home, …)
        // from seeing the scanner.
        val scan = waitFor { shadowOf(home).nextStartedActivityForResult }.also { shadowOf(home).nextStartedActivity }
        // Hands the screen a successful scan whose text is a challenge link ending in the group
        // id; the app reacts by asking for the activation code.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "https://www.trailhub.example/nl/webservices/challenge/$groupId"))
        // The code goes into the input dialog's field, and its second button sends it.
        dialog(R.id.inputDialog).let { d -> d.findViewById<EditText>(R.id.inputDialog).setText(code); click(d, R.id.buttonTwoButton2InputDialog) }
    }

    /** The overview of group [groupId], redeemed with [code] and downloaded as the app does (from the home screen if needed). */
    private fun playing(groupId: Int, code: String): ChallengeGroupOverViewActivity {
        // Once home is set, the same home screen is reused, so a second playing() in one test
        // (type 5) redeems on it without signing in again.
        if (!this::home.isInitialized) signIn()
        redeem(home, groupId, code)
        // After a good code the app opens the group's overview from home; a wrong code leaves a
        // message, which the test reads instead of calling playing().
        return next(home, ChallengeGroupOverViewActivity::class.java)
    }

    /** The user redeems [code] on another device: the same call to the server, not through this app. */
    private fun redeemedElsewhere(groupId: Int, code: String) =
        (URL("https://apps.routeservice.example/nl/webservices/challenge/$groupId").openConnection() as HttpURLConnection).run {
            // doOutput must be set before outputStream is used for the POST body.
            requestMethod = "POST"; doOutput = true
            // Form-encoded body with the code, the key and the id of the server's user; single()
            // throws unless the server holds exactly one user.
            outputStream.use { it.write("code=$code&key=${ResultCode.SECURITY_KEY}&userid=${server.users.single().id}".toByteArray()) }
            // Reading responseCode sends the request and returns the HTTP status; the tests expect
            // 200.
            responseCode
        }

    /**
     * Opens the SavedRoutes database, reads the group for the signed-in user and closes it in
     * also{}, so the read value is still returned; the result is null when the group is not
     * stored.
     */
    private fun stored(groupId: Int): ChallengeGroup? = DbHelper(app, "SavedRoutes").run { openOrCreateDb(); getChallengeGroupById(groupId, userId).also { close() } }
    /**
     * Folder that holds the group's downloaded files (images, media, version.txt).
     */
    private fun folder(groupId: Int) = File(Helper.getPathToChallengeGroupFolder(groupId, app))

    /** The rows of a list, laid out. */
    private fun rows(list: RecyclerView): List<View> = waitFor { list.takeIf { it.adapter != null && it.childCount == it.adapter!!.itemCount } }
        .let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    /**
     * Text of the TextView with that id inside one list row.
     */
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    /**
     * Icons are compared by the drawable resource they were made from, not by their pixels.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * Opens the groups list from the home tab's challenges button and returns that screen.
     */
    private fun groups(): ChallengeGroupsActivity {
        // The tab is set only when another one is selected, so that a selection already on home is
        // not made a second time.
        home.findViewById<BottomNavigationView>(R.id.navigation).run { if (selectedItemId != R.id.navigation_home) selectedItemId = R.id.navigation_home }
        waitFor { home.findViewById<Button>(R.id.challenges) }.performClick()
        return next(home, ChallengeGroupsActivity::class.java)
    }

    /**
     * Depth first, each parent before its children: the whole view tree as one flat list.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /** The button of [screen] labelled [label]. */
    private fun button(screen: Activity, label: String) = views(screen.window.decorView).single { it is Button && it.text == label }

    /** The question screen NavigationActivity opens for item [itemId] of route [routeId] (ChallengeClickListener's extras). */
    private fun <A : Activity> question(screen: Class<A>, routeId: Int, itemId: Int): ActivityController<A> =
        Robolectric.buildActivity(screen, Intent(app, screen).putExtra("ROUTEID", routeId).putExtra("CHALLENGEITEMID", itemId)
            .putExtra("SYMBOLID", 41L)).setup().visible()
    /**
     * Text of a TextView of the screen, used for questions, timers and scores.
     */
    private fun shown(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** Says yes to "is this your answer?" and closes the result dialog; the points it showed. */
    private fun confirmAnswer(): Int {
        // First button of "is this your answer?" is yes; it leads to the result dialog.
        click(dialog(R.id.messageTwoButtonDialog), R.id.buttonTwoButton1Dialog)
        val result = dialog(R.id.messageChConfirm1)
        // The result dialog shows the points as a bare number; toInt() fails on anything else.
        val points = result.findViewById<TextView>(R.id.messageChConfirm1).text.toString().toInt()
        // Which button closes the dialog depends on the score: 115 points closes it with the third
        // button, 0 points with the second.
        click(result, if (points > 0) R.id.buttonTwoButton3Dialog else R.id.buttonTwoButton2Dialog)
        // The caller checks this value with scored(), fast() or a direct assertEquals.
        return points
    }

    /** The item as the group's challenge_data holds it. */
    private fun item(groupId: Int, itemId: Int): ChallengeItem = stored(groupId)!!.challenges!!.flatMap { it.items!! }.single { it.id == itemId }

    /** The screen finished, handed the map its item and symbol, and the group stores [points] for the item. */
    private fun scored(screen: Activity, groupId: Int, itemId: Int, points: Int) {
        // Every answered or forfeited question ends its screen with RESULT_OK and an intent for
        // the map.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The map gets the item id under "challengeId", 0 if it is absent.
        assertEquals(itemId, shadowOf(screen).resultIntent.getIntExtra("challengeId", 0))
        // 41 is the SYMBOLID that question() put in the intent, passed back unchanged.
        assertEquals(41L, shadowOf(screen).resultIntent.getLongExtra("symbolId", 0))
        val stored = item(groupId, itemId)
        // completed is 1 even for 0 points, so a wrong answer or a forfeit still closes the item.
        assertEquals(1, stored.completed)
        assertEquals(points, stored.pointsScored)
        // Points and time are tied as points = 121 - seconds: 115 points stores 6 seconds. The
        // check runs only for a score above zero.
        if (points > 0) assertEquals(121 - points, stored.secsToComplete)
    }
    /**
     * By the rule above, 110..121 points means the answer came within 11 seconds; the message
     * shows the actual points if it fails.
     */
    private fun fast(points: Int) = assertTrue("$points points", points in 110..121)

    /** The content URI the app gives the player for a media file of the group, playable for a second. */
    private fun media(groupId: Int, file: String): Uri = Uri.parse("content://be.misano.fileprovider/misano_files/challenges/$groupId/$file").also {
        // The file must already be downloaded and not empty, otherwise the URI points at nothing.
        assertTrue(File(folder(groupId), file).length() > 0)
        // ShadowMediaPlayer prepares only sources it has info for: here 1000 ms long with no
        // preparation delay. Before this call the player cannot prepare the clip, which
        // cannotPlay() relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it), ShadowMediaPlayer.MediaInfo(1000, 0))
    }
    /**
     * The shadow records the last audio focus request made and the last one given back.
     */
    private fun focus() = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    /**
     * Sets the music stream volume without UI flags; 0 makes the sound screens refuse to play.
     */
    private fun volume(level: Int) = (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
    /**
     * Moves the main looper clock ahead and runs what falls due, such as the question timers and
     * the delayed intro dialogs.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The letters (type 10) found on the map, stored as NavigationActivity.searchLetters stores them. */
    private fun lettersFound(vararg itemIds: Int) {
        // The group in memory that the map is playing; null, and so a failure, before any group is
        // opened.
        val group = Helper.getActiveChallenge(userId, app)!!
        // Each listed item counts as found with 1 point; items not listed keep their state.
        group.challenges!!.flatMap { it.items!! }.filter { it.id in itemIds }.forEach { it.completed = 1; it.pointsScored = 1 }
        // Writes the changed group back under its own id for the signed-in user.
        DbHelper(app, "SavedRoutes").run { openOrCreateDb(); updateChallengeGroup(group, group.id, userId); close() }
        // The group is set active again from the stored data, so screens opened next see the found
        // letters.
        Helper.setNewActivatedChallenge(group.id, userId, app)
    }

    // ------------------------------------------------------------------ J50, J51 groups

    @Test
    fun groupsListShowsTheGroupsLockedOrNotAndRefreshSyncsThem() {
        // Group 8 is redeemed and group 7 is not, which gives one open and one locked row.
        playing(8, "DEMER8")
        val screen = groups()
        val rows = rows(screen.mRecyclerView!!)
        // Rows come in this order; the other lists below follow it.
        assertEquals(listOf("Demerstreek Zichem", "Abdijspeurtocht Averbode"), rows.map { text(it, R.id.routename) })
        assertEquals(listOf("Zichem", "Averbode, Averbode"), rows.map { text(it, R.id.routeregion) })
        // Count texts are compared through the same format resources, so the check holds in any
        // language.
        assertEquals(listOf(s(R.string.nrRoutes, "1"), s(R.string.nrRoutes, "2")), rows.map { text(it, R.id.nrRoutes) })
        assertEquals(listOf(s(R.string.nrChallenges, "3"), s(R.string.nrChallenges, "11")), rows.map { text(it, R.id.nrChallenges) })
        assertEquals(listOf(R.drawable.ic_unlocked, R.drawable.ic_locked), rows.map { icon(it.findViewById(R.id.lockChallenge)) })
        assertEquals(s(R.string.challengeIntro), screen.findViewById<TextView>(R.id.textViewIntro).text.toString())

        // Refreshing while offline only shows the no-internet message, with no confirmation asked.
        offline(true)
        screen.findViewById<View>(R.id.btnRefreshChallenges).performClick()
        assertEquals(s(R.string.refreshPlayRoutesButtonNoInternet), message())
        offline(false)
        // With its folder gone, the refresh has to download group 8 again; theme.jpg shows that it
        // did.
        folder(8).deleteRecursively()
        screen.findViewById<View>(R.id.btnRefreshChallenges).performClick()
        // Back online the refresh first asks for confirmation; the first button agrees.
        click(dialog(R.id.messageTwoButtonDialog), R.id.buttonTwoButton1Dialog)
        assertEquals(s(R.string.refreshPlayRoutesRoutes), message())
        assertTrue(File(folder(8), "theme.jpg").exists())
        // Lock states come from the refreshed data and stay the same: 8 open, 7 locked.
        assertEquals(listOf(R.drawable.ic_unlocked, R.drawable.ic_locked), rows(screen.mRecyclerView!!).map { icon(it.findViewById(R.id.lockChallenge)) })
    }

    /**
     * Group 7 is activated through the server alone, so the app learns of it only when the groups
     * are refreshed.
     */
    @Test
    fun aGroupActivatedElsewhereIsUnlockedByTheRefresh() {
        playing(8, "DEMER8")
        assertEquals(200, redeemedElsewhere(7, "KLAS7"))
        val screen = groups()
        // A local function, so the row is searched again after the refresh rebuilds the list.
        fun abbey() = rows(screen.mRecyclerView!!).single { text(it, R.id.routename) == "Abdijspeurtocht Averbode" }
        assertEquals(R.drawable.ic_locked, icon(abbey().findViewById(R.id.lockChallenge)))
        screen.findViewById<View>(R.id.btnRefreshChallenges).performClick()
        click(dialog(R.id.messageTwoButtonDialog), R.id.buttonTwoButton1Dialog)
        assertEquals(s(R.string.refreshPlayRoutesRoutes), message())
        // The refresh stored group 7 as active, not just the icon.
        assertEquals(1, stored(7)!!.active)
        assertEquals(R.drawable.ic_unlocked, icon(abbey().findViewById(R.id.lockChallenge)))
        abbey().performClick()
        // The unlocked group now opens to its routes; its first route has id 71.
        assertEquals(71, instructions(next(screen, ChallengeGroupOverViewActivity::class.java), 0).intent.getIntExtra("ROUTEID", 0))
    }

    // ------------------------------------------------------------------ J52 open a group

    @Test
    fun openingAGroupShowsItsOverviewOrDownloadsItFirst() {
        playing(8, "DEMER8")
        val screen = groups()
        fun open(name: String) = rows(screen.mRecyclerView!!).single { text(it, R.id.routename) == name }.performClick()
        // Opening a group also makes it the active challenge that Helper returns.
        fun opened(groupId: Int) { next(screen, ChallengeGroupOverViewActivity::class.java); assertEquals(groupId, Helper.getActiveChallenge(userId, app)!!.id) }

        // The locked group opens too, as its overview.
        open("Abdijspeurtocht Averbode")
        opened(7)
        open("Demerstreek Zichem")
        opened(8)

        // A stored group whose files were deleted is downloaded again before its overview opens.
        folder(8).deleteRecursively()
        open("Demerstreek Zichem")
        opened(8)
        assertTrue(File(folder(8), "challenge_item_813.jpg").exists())

        // A version.txt that differs from the server's makes opening ask about downloading first.
        File(folder(8), "version.txt").writeText("0")
        open("Demerstreek Zichem")
        val ask = dialog(R.id.messageTwoButtonDialog)
        assertEquals(s(R.string.downloadBeforeCh), ask.findViewById<TextView>(R.id.messageTwoButtonDialog).text.toString())
        // The second button leads to the download: version.txt holds 1 again afterwards.
        click(ask, R.id.buttonTwoButton2Dialog)
        opened(8)
        assertEquals("1", File(folder(8), "version.txt").readText())

        // More info opens the help screen with the challenge title and start text.
        screen.findViewById<View>(R.id.btnMoreInfo).performClick()
        val help = next(screen, HelpActivity::class.java)
        assertEquals(s(R.string.defChallenges), help.findViewById<TextView>(R.id.help_title).text.toString())
        assertEquals(s(R.string.help_start), help.findViewById<TextView>(R.id.help_txt).text.toString())
    }

    // ------------------------------------------------------------------ J53 overview, voucher from a QR link

    @Test
    fun aChallengeQrVoucherActivatesTheGroupItsOverviewShows() {
        signIn()
        // A known code for the wrong group gives one error; LATER8 gives another. Neither
        // registers a group on the server.
        redeem(home, 8, "ABDIJ7")
        assertEquals(s(R.string.errorImortChallenge3), message())
        redeem(home, 8, "LATER8")
        assertEquals(s(R.string.errorImortChallenge5), message())
        // Neither failed code left a group on the server for the user.
        assertEquals(emptySet<Int>(), server.groupsOf("an@example.be"))

        // The right code activates group 8 on the server and locally, and its overview opens.
        redeem(home, 8, "DEMER8")
        val overview = next(home, ChallengeGroupOverViewActivity::class.java)
        assertEquals(setOf(8), server.groupsOf("an@example.be"))
        assertEquals(1, stored(8)!!.active)
        assertEquals("Demerstreek Zichem", overview.findViewById<TextView>(R.id.textViewTitle).text.toString())
        assertEquals(s(R.string.challengeIntroActive), overview.findViewById<TextView>(R.id.textViewIntro).text.toString())
        // Group 8 has one route, with three challenges.
        val row = rows(overview.mRecyclerView!!).single()
        assertEquals("Langs de Demer", text(row, R.id.routename))
        assertEquals(s(R.string.nrChallenges, "3"), text(row, R.id.nrChallenges))

        val locked = groups()
        // The locked group's overview still lists its routes, with the not-active intro.
        rows(locked.mRecyclerView!!).single { text(it, R.id.routename) == "Abdijspeurtocht Averbode" }.performClick()
        val other = next(locked, ChallengeGroupOverViewActivity::class.java)
        assertEquals(s(R.string.challengeIntroNotActive), other.findViewById<TextView>(R.id.textViewIntro).text.toString())
        val routes = rows(other.mRecyclerView!!)
        assertEquals(listOf("Rondje rond de abdij", "Door de Averbodse bossen"), routes.map { text(it, R.id.routename) })
        // A route of a group that is not active cannot start; the user is told to buy the group.
        routes[0].performClick()
        assertEquals(s(R.string.mustBuy, "Abdijspeurtocht Averbode"), message())

        // Android restarts the app on the overview: no group is in memory, and the screen closes
        Helper.resetActiveChallenge()
        // With no group in memory, the overview finishes during its setup.
        assertTrue(launch(ChallengeGroupOverViewActivity::class.java).isFinishing)
    }

    // ------------------------------------------------------------------ J54 buy

    @Test
    fun buyingStaysUnpaidAndAGroupBoughtElsewhereIsDownloaded() {
        // No voucher: group 7 stays locked for the whole first part.
        signIn()
        val screen = groups()
        rows(screen.mRecyclerView!!).single { text(it, R.id.routename) == "Abdijspeurtocht Averbode" }.performClick()
        val overview = next(screen, ChallengeGroupOverViewActivity::class.java)
        val buy = overview.findViewById<Button>(R.id.buyChallenge)
        // The buy button is invisible, but performClick still runs its listener, which the test
        // relies on.
        assertEquals(View.INVISIBLE, buy.visibility)

        // The tap starts a purchase that never completes here: once the loader is gone, nothing is
        // bought and group 7 stays inactive.
        buy.performClick()
        waitFor { !loading() }
        assertEquals(emptySet<Int>(), server.groupsOf("an@example.be"))
        assertEquals(0, stored(7)!!.active)

        // Bought elsewhere, the next tap finds the group active on the server.
        assertEquals(200, redeemedElsewhere(7, "KLAS7"))
        buy.performClick()
        // Two messages follow in order: already bought, then activated with the group name.
        assertEquals(s(R.string.challengeBoughtAlreadyMessage), message())
        assertEquals(s(R.string.chActivatedDetail, "Abdijspeurtocht Averbode"), message())
        assertEquals(1, stored(7)!!.active)
        assertEquals(s(R.string.challengeIntro), overview.findViewById<TextView>(R.id.textViewIntro).text.toString())
        // Activation also downloads the group's files, among them an item's audio clip.
        assertTrue(File(folder(7), "challenge_item_724.mp3").exists())
    }

    // ------------------------------------------------------------------ J55-J58 instructions

    /** The instructions of route [index] of the overview's group. */
    private fun instructions(overview: ChallengeGroupOverViewActivity, index: Int): ChallengeInstructionsActivity {
        // Route rows appear in the group's route order, so an index picks a route.
        rows(overview.mRecyclerView!!)[index].performClick()
        return next(overview, ChallengeInstructionsActivity::class.java)
    }
    /**
     * The cast fails unless the ImageView holds a BitmapDrawable; the shadow tells which resource
     * the bitmap was made from.
     */
    private fun bitmapOf(screen: Activity, id: Int) = shadowOf((screen.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap)
    /**
     * single() fails unless all the given views share one visibility, which is then returned.
     */
    private fun visibility(screen: Activity, vararg ids: Int) = ids.map { screen.findViewById<View>(it).visibility }.distinct().single()

    @Test
    fun aRouteOfAnActiveGroupOpensItsInstructions() {
        val overview = playing(7, "KLAS7")
        val first = instructions(overview, 0)
        // The instructions get the route id as the ROUTEID extra, which a later Start passes on.
        assertEquals(71, first.intent.getIntExtra("ROUTEID", 0))
        assertEquals("Rondje rond de abdij", first.findViewById<Toolbar>(R.id.toolBar).title)
        assertEquals("Abdijplein, Averbode", shown(first, R.id.item3))
        assertEquals("Een korte lus rond de abdij.", shown(first, R.id.item2a).trim())
        // The three status icons, by resource: plain, OK and error.
        assertEquals(listOf(R.drawable.challenge_icon, R.drawable.challenge_icon_ok, R.drawable.challenge_icon_error),
            listOf(R.id.imgChallenge, R.id.imgChallenge2, R.id.imgChallenge3).map { bitmapOf(first, it).createdFromResId })
        // These four views show on route 71 and are gone on route 72.
        assertEquals(View.VISIBLE, visibility(first, R.id.item11, R.id.btnTest, R.id.item15a, R.id.letterIconInst))

        val second = instructions(overview, 1)
        assertEquals("Door de Averbodse bossen", second.findViewById<Toolbar>(R.id.toolBar).title)
        assertEquals("Bosweg, Averbode", shown(second, R.id.item3))
        assertEquals(View.GONE, visibility(second, R.id.item11, R.id.btnTest, R.id.item15a, R.id.letterIconInst))
    }

    @Test
    fun directionsToTheStartOpenMapsOrWaze() {
        val screen = instructions(playing(7, "KLAS7"), 0)
        val route = stored(7)!!.challenges!![0]
        // Buttons are found by their English label, so the test needs the English texts.
        button(screen, "Route to the start").performClick()
        // First button of the choice dialog: a maps navigation link to the stored start point,
        // sent to the maps app's package.
        click(dialog(R.id.buttonTwoButton1Dialog), R.id.buttonTwoButton1Dialog)
        val maps = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("http://maps.google.com/maps?daddr=${route.latitude},${route.longitude}", maps.dataString)
        assertEquals("com.google.android.apps.maps", maps.component!!.packageName)

        button(screen, "Route to the start").performClick()
        // Second button: a Waze navigation link to the same coordinates.
        click(dialog(R.id.buttonTwoButton2Dialog), R.id.buttonTwoButton2Dialog)
        val waze = shadowOf(screen).nextStartedActivity
        assertEquals("https://www.waze.com/ul?ll=${route.latitude},${route.longitude}&navigate=yes&zoom=15", waze.dataString)
        assertEquals("com.waze", waze.`package`)
    }

    @Test
    fun startOpensTheNavigationOnTheChallengeRoute() {
        val overview = playing(7, "KLAS7")
        val screen = instructions(overview, 0)
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // With GPS off, Start only shows a message and opens nothing.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        screen.findViewById<View>(R.id.startChallenge).performClick()
        assertEquals(s(R.string.noGPSOn), message())

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fine-location permission is granted before the second tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        screen.findViewById<View>(R.id.startChallenge).performClick()
        val navigation = shadowOf(screen).nextStartedActivity
        assertEquals(NavigationActivity::class.java.name, navigation.component!!.className)
        // The navigation gets the route's fetch code, the source "challenges" and the route id.
        assertEquals("101-102-107-106-101", navigation.getStringExtra("fetchcodeRoute"))
        assertEquals("challenges", navigation.getStringExtra("source"))
        // The default given here is true, so the check fails if the extra is missing.
        assertFalse(navigation.getBooleanExtra("offline", true))
        assertEquals(71, navigation.getIntExtra("ROUTEID", 0))
        // Starting closes the instructions screen.
        assertTrue(screen.isFinishing)

        // opened again from the map's info button, it only closes
        val info = launch(ChallengeInstructionsActivity::class.java, Intent(app, ChallengeInstructionsActivity::class.java).putExtra("ROUTEID", 72).putExtra("showClose", true))
        // With showClose the start button turns into a close button: it only finishes the screen.
        assertEquals(s(R.string.closeHelp), shown(info, R.id.startChallenge))
        info.findViewById<View>(R.id.startChallenge).performClick()
        assertTrue(info.isFinishing)
        // Nothing is started.
        assertEquals(null, shadowOf(info).nextStartedActivity)
    }

    // ------------------------------------------------------------------ J63-J70 question screens

    private fun type(screen: Activity, answer: String) {
        // Fills the answer field and presses Send, which either asks to confirm or shows a
        // message.
        screen.findViewById<EditText>(R.id.answer).setText(answer)
        button(screen, "Send").performClick()
    }
    /** The options a multiple-choice screen shows. */
    private fun options(screen: Activity) = listOf(R.id.container1 to R.id.answer1, R.id.container2 to R.id.answer2,
        R.id.container3 to R.id.answer3, R.id.container4 to R.id.answer4).filter { screen.findViewById<View>(it.first).visibility == View.VISIBLE }.map { shown(screen, it.second) }

    /**
     * Type 1 with letters: the question shows the letters of the found items.
     */
    @Test
    fun type1AsksFreeTextWithTheCollectedLetters() {
        playing(7, "KLAS7")
        // Items 711 and 712 are the letters found, so the question shows AB.
        lettersFound(711, 712)
        val screen = question(ChallengeType1Activity::class.java, 71, 713).get()
        assertEquals("Schrijf de verzamelde letters AB achter elkaar.", shown(screen, R.id.textViewQuestion))
        // Two seconds off the 02:00 timer; the pattern allows any second in 01:50 to 01:59.
        idle(2)
        assertTrue(shown(screen, R.id.textViewIntroTimeLeft).matches(Regex("01:5[0-9]")))
        // Spaces around and between the letters and a lower-case b still score full points, as
        // fast() checks.
        type(screen, " A b ")
        scored(screen, 7, 713, confirmAnswer().also { fast(it) })
    }

    @Test
    fun type2AsksMultipleChoice() {
        playing(7, "KLAS7")
        val screen = question(ChallengeType2Activity::class.java, 71, 714).get()
        assertEquals("In welk jaar werd de abdij gesticht?", shown(screen, R.id.textViewQuestion))
        assertEquals(listOf("1134", "1250", "1500", "1800"), options(screen))
        // Tapping an option's container ticks its checkbox and asks for confirmation.
        screen.findViewById<View>(R.id.container1).performClick()
        assertTrue(screen.findViewById<CheckBox>(R.id.answer1check).isChecked)
        scored(screen, 7, 714, confirmAnswer().also { fast(it) })
    }

    @Test
    fun answerRulesOfTypes1And2() {
        playing(7, "KLAS7")
        // type 1 (the question after type 3's video): no answer is none, a wrong one scores 0
        val text = question(ChallengeType1Activity::class.java, 71, 715).get()
        // A blank answer only shows a message; the item stays not completed and the screen stays
        // open.
        type(text, " ")
        assertEquals(s(R.string.chNoAnswerGiven), message())
        assertEquals(0, item(7, 715).completed)
        type(text, "groen")
        assertEquals(0, confirmAnswer())
        scored(text, 7, 715, 0)
        // a number must be one, within its tolerance (721: 15, give or take 2)
        val number = question(ChallengeType6Activity::class.java, 72, 721).get()
        // Words are refused before any confirmation.
        type(number, "vijftien")
        assertEquals(s(R.string.answerNotNumeric), message())
        // 18 lies outside 15 give or take 2 (13 to 17): it scores 0.
        type(number, "18")
        assertEquals(0, confirmAnswer())
        scored(number, 7, 721, 0)
        // type 2: a wrong option scores 0
        val choice = question(ChallengeType2Activity::class.java, 71, 714).get()
        choice.findViewById<View>(R.id.container2).performClick()
        assertEquals(0, confirmAnswer())
        scored(choice, 7, 714, 0)
        // time running out scores 0 (type 2 after type 8's video)
        val late = question(ChallengeType2Activity::class.java, 72, 723).get()
        // Two idle minutes use up the whole timer, and the screen ends with 0 points.
        idle(120)
        assertEquals(s(R.string.noPointsOutOfTime), message())
        scored(late, 7, 723, 0)
        // leaving the screen is a forfeit
        val left = question(ChallengeType1Activity::class.java, 71, 713)
        // Pausing and stopping the screen without an answer stores a 0 for the item.
        left.pause().stop()
        scored(left.get(), 7, 713, 0)
    }

    /**
     * Types 3 and 8 first show a video, then hand on to a question screen.
     */
    @Test
    fun types3And8PlayTheVideoThenAskTheQuestion() {
        playing(7, "KLAS7")
        fun watch(routeId: Int, itemId: Int, intro: Int): ChallengeVideoActivity {
            val screen = question(ChallengeVideoActivity::class.java, routeId, itemId).get()
            val player = screen.findViewById<VideoView>(R.id.videoChallenge)
            // The player gets the FileProvider URI of the item's mp4; media() also lets the shadow
            // player prepare it.
            assertEquals(media(7, "challenge_item_$itemId.mp4").toString(), shadowOf(player).videoURIString)
            // The intro dialog appears about two seconds after the screen opens.
            idle(2)
            assertEquals(s(intro), shown(screen, R.id.messageTwoButtonDialog))
            button(screen, "Start video").performClick()
            assertEquals(View.GONE, screen.findViewById<View>(R.id.startVideoDialog).visibility)
            // Ends playback by hand through the listener; it is given null as the player.
            shadowOf(player).onCompletionListener.onCompletion(null)
            // When the video ends, the audio focus asked for at the start is given back.
            assertEquals(focus().lastAudioFocusRequest.audioFocusRequest, focus().lastAbandonedAudioFocusRequest)
            return screen
        }
        fun <A : Activity> then(video: Activity, screen: Class<A>): A {
            val intent = shadowOf(video).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            // FLAG_ACTIVITY_FORWARD_RESULT hands the question's result to whoever started the
            // video, which is why the video screen can finish at once.
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
            assertTrue(video.isFinishing)
            // The question screen is built from the very intent the video screen sent.
            return Robolectric.buildActivity(screen, intent).setup().visible().get()
        }

        val video3 = watch(71, 715, R.string.chVideoIntro)
        // Only the type 3 video asks for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video3.requestedOrientation)
        val open = then(video3, ChallengeType1Activity::class.java)
        assertEquals("Bekijk de video. Welke kleur heeft de poort?", shown(open, R.id.textViewQuestion).trim())
        type(open, "Rood")
        scored(open, 7, 715, confirmAnswer().also { fast(it) })

        val video8 = watch(72, 723, R.string.chVideoIntro)
        assertFalse(video8.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        val choice = then(video8, ChallengeType2Activity::class.java)
        assertEquals(listOf("Ree", "Vos", "Haas"), options(choice))
        choice.findViewById<View>(R.id.container1).performClick()
        scored(choice, 7, 723, confirmAnswer().also { fast(it) })

        // a video answered before only plays again
        val again = watch(71, 715, R.string.chVideoIntro1)
        assertTrue(again.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertEquals(null, shadowOf(again).nextStartedActivity)
    }

    /** Plays a sound question's clip as the user does: the volume up first. */
    private fun listen(screen: Activity) {
        // At volume 0 the play button refuses with a message.
        volume(0)
        screen.findViewById<View>(R.id.btnPlaySound).performClick()
        assertEquals(s(R.string.chAudioNoVolume), message())
        volume(8)
        screen.findViewById<View>(R.id.btnPlaySound).performClick()
        // The button stays disabled while the clip plays.
        assertFalse(screen.findViewById<View>(R.id.btnPlaySound).isEnabled)
        // After the one-second clip the audio panel is hidden, and the question shows.
        idle(2)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.audioContainer).visibility)
    }

    /** A tap while the player cannot prepare the clip: the focus is given back and the button can be tapped again. */
    private fun cannotPlay(screen: Activity) {
        // No media info is registered yet, so the player cannot prepare.
        volume(8)
        screen.findViewById<View>(R.id.btnPlaySound).performClick()
        // The button stays enabled, so the user can try again.
        assertTrue(screen.findViewById<View>(R.id.btnPlaySound).isEnabled)
        assertEquals(focus().lastAudioFocusRequest.audioFocusRequest, focus().lastAbandonedAudioFocusRequest)
    }

    @Test
    fun type4PlaysTheSoundThenAsksForANumber() {
        playing(7, "KLAS7")
        val screen = question(ChallengeType4Activity::class.java, 71, 716).get()
        assertEquals(s(R.string.chAudioIntro), shown(screen, R.id.textViewQuestion))
        // The timer still shows 02:00: it has not started before the sound plays.
        assertEquals("02:00", shown(screen, R.id.textViewIntroTimeLeft))
        cannotPlay(screen)
        media(7, "challenge_item_716.mp3")
        listen(screen)
        assertEquals("Luister naar de klokken. Hoeveel slagen hoor je?", shown(screen, R.id.textViewQuestion))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.answer).visibility)
        screen.findViewById<EditText>(R.id.answer).setText("13")
        // This screen's answer is sent with the third dialog-style button, not Send.
        screen.findViewById<View>(R.id.buttonTwoButton3Dialog).performClick()
        scored(screen, 7, 716, confirmAnswer().also { fast(it) })
    }

    @Test
    fun type5PicturesFoundNearTheirPlaceScoreAPoint() {
        // The screen gets the route, the last known position and whether GPS is on as extras.
        fun pictures(routeId: Int, lat: Double, lon: Double, gps: Boolean = true) = Robolectric.buildActivity(ChallengePicturesToSearchActivity::class.java,
            Intent(app, ChallengePicturesToSearchActivity::class.java).putExtra("ROUTEID", routeId)
                .putExtra("locationLatitude", lat).putExtra("locationLongitude", lon).putExtra("gps", gps)).setup().visible()
        // Taps the only picture, confirms it, reads the points and dismisses the result.
        fun find(screen: ChallengePicturesToSearchActivity): Int {
            rows(screen.mRecyclerView!!).single().performClick()
            click(dialog(R.id.buttonConfirmPicture), R.id.buttonConfirmPicture)
            val result = dialog(R.id.messageChConfirm1)
            return result.findViewById<TextView>(R.id.messageChConfirm1).text.toString().toInt().also { result.dismiss() }
        }
        fun status(screen: ChallengePicturesToSearchActivity) = icon(rows(screen.mRecyclerView!!).single().findViewById(R.id.statusPicture))

        playing(8, "DEMER8")
        val far = item(8, 813)
        // With GPS reported off, a tapped picture only asks for GPS.
        val noGps = pictures(81, far.latitude, far.longitude, gps = false).get()
        rows(noGps.mRecyclerView!!).single().performClick()
        assertEquals(s(R.string.noPictureUnlockGps), message())
        // 0.001 degree of latitude is about 111 m: too far, so 0 points, yet the item is completed
        // and marked with the error icon.
        val away = pictures(81, far.latitude + 0.001, far.longitude).get()
        assertEquals(0, find(away))
        assertEquals(0, item(8, 813).pointsScored)
        assertEquals(1, item(8, 813).completed)
        assertEquals(R.drawable.challenge_icon_error, status(away))

        // A second group on the same home screen; playing() does not sign in again.
        playing(7, "KLAS7")
        val near = item(7, 717)
        // the user leaves the screen and comes back to it on the way
        val there = pictures(71, near.latitude + 0.001, near.longitude).run { pause().stop().restart().start().resume().get() }
        // The broadcast moves the user to about 22 m from the picture (0.0002 degree of latitude);
        // idle(0) delivers it.
        app.sendBroadcast(Intent("be.misano.Broadcast").putExtra("locationLatitude", near.latitude + 0.0002).putExtra("locationLongitude", near.longitude))
        idle(0)
        // Near enough: 1 point and the OK icon.
        assertEquals(1, find(there))
        assertEquals(1, item(7, 717).pointsScored)
        assertEquals(R.drawable.challenge_icon_ok, status(there))
    }

    @Test
    fun type6ShowsAPhotoAndAsksForANumber() {
        playing(7, "KLAS7")
        // The photo was downloaded with the group.
        assertTrue(File(folder(7), "challenge_item_721.jpg").exists())
        val screen = question(ChallengeType6Activity::class.java, 72, 721).get()
        assertEquals("Hoeveel bomen zie je op de foto?", shown(screen, R.id.textViewQuestion))
        // 16 is within 15 give or take 2, so it scores.
        type(screen, "16")
        scored(screen, 7, 721, confirmAnswer().also { fast(it) })
    }

    @Test
    fun type7ShowsAPhotoWithMultipleChoice() {
        playing(7, "KLAS7")
        val screen = question(ChallengeType7Activity::class.java, 72, 722).get()
        assertEquals("Welke vogel staat op de foto?", shown(screen, R.id.textViewQuestion))
        assertEquals(listOf("Specht", "Merel", "Uil"), options(screen))
        // Saying no to the confirmation leaves the item open and lets the user choose again.
        screen.findViewById<View>(R.id.container2).performClick()
        click(dialog(R.id.messageTwoButtonDialog), R.id.buttonTwoButton2Dialog)
        assertEquals(0, item(7, 722).completed)
        // Choosing another option clears the earlier check.
        screen.findViewById<View>(R.id.container1).performClick()
        assertFalse(screen.findViewById<CheckBox>(R.id.answer2check).isChecked)
        scored(screen, 7, 722, confirmAnswer().also { fast(it) })
    }

    @Test
    fun type9PlaysTheSoundThenAsksMultipleChoice() {
        playing(7, "KLAS7")
        val screen = question(ChallengeType9Activity::class.java, 72, 724).get()
        // No options show before the sound has played.
        assertEquals(emptyList<String>(), options(screen))
        cannotPlay(screen)
        media(7, "challenge_item_724.mp3")
        listen(screen)
        assertEquals("Luister. Welke vogel zingt er?", shown(screen, R.id.textViewQuestion))
        assertEquals(listOf("Merel", "Koekoek", "Mus", "Kraai"), options(screen))
        screen.findViewById<View>(R.id.container1).performClick()
        scored(screen, 7, 724, confirmAnswer().also { fast(it) })

        // time running out is a forfeit, stored once though finish() has Android stop the screen again
        val late = question(ChallengeType9Activity::class.java, 72, 724)
        // The same item again, this time never answered.
        listen(late.get())
        idle(120)
        assertEquals(s(R.string.noPointsOutOfTime), message())
        // The time of the first forfeit, from the time-out.
        val forfeited = item(7, 724).challengeCompletedTimeStamp
        Thread.sleep(10) // a second forfeit would store a later time
        late.pause().stop()
        scored(late.get(), 7, 724, 0)
        // The stop after finish() stored nothing new, so the forfeit is kept once.
        assertEquals(forfeited, item(7, 724).challengeCompletedTimeStamp)
    }

    // ------------------------------------------------------------------ J71 score

    @Test
    fun theScoreScreenShowsTheScoreAndRankTheSyncStored() {
        val overview = playing(8, "DEMER8")
        // Two of route 81's items are answered before the route is played; their points make up
        // the total.
        val river = question(ChallengeType1Activity::class.java, 81, 811).get()
        type(river, "Demer")
        val points = confirmAnswer()
        val bridges = question(ChallengeType2Activity::class.java, 81, 812).get()
        bridges.findViewById<View>(R.id.container2).performClick()
        val total = points + confirmAnswer()

        val screen = instructions(overview, 0)
        // GPS and the location permission must be in place for Start to open the map.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        screen.findViewById<View>(R.id.startChallenge).performClick()
        val navigation = next(screen, NavigationActivity::class.java)
        // The finish button is tapped only once no loader is showing.
        waitFor { navigation.findViewById<View>(R.id.btnFinishChallenge).takeIf { !loading() } }.performClick()
        // The finish dialog is the one with the second checkbox; ticking it and pressing the third
        // button ends the route.
        val done = dialog(R.id.answer2check)
        done.findViewById<CheckBox>(R.id.answer2check).isChecked = true
        click(done, R.id.buttonTwoButton3Dialog)

        val score = next(navigation, ShowScoreActivity::class.java)
        // The score screen shows the sum of the two answers' points.
        assertEquals(total.toString(), shown(score, R.id.textScore2))
        assertEquals("Demerkenner", shown(score, R.id.textScore0))
        assertTrue(shown(score, R.id.textScore1).startsWith("Goed gedaan!"))
        // Gold image, no ranking shown, and confetti running for this score.
        assertEquals(R.drawable.challenge_gold, icon(score.findViewById(R.id.imgChallenge2)))
        assertEquals(View.GONE, score.findViewById<View>(R.id.rankingInImage).visibility)
        assertTrue(score.findViewById<KonfettiView>(R.id.viewKonfetti).isActive())
        // Close finishes the score screen.
        button(score, "Close").performClick()
        assertTrue(score.isFinishing)
    }
}
