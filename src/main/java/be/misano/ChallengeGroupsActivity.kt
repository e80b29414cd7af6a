/*
 * Lists the user's challenge groups read from the local "SavedRoutes" database and sends a tap on
 * a group to activation, download or its overview screen. onCreate finds the views and sets up the
 * RecyclerView. onStart runs after it and on every return to the screen: it resets the active
 * challenge, rereads the groups, sets the intro text and info button, and installs a fresh
 * adapter. refreshPlayRoutes asks for confirmation, syncs routes online, then repeats that reload
 * inside the sync callback. onChallengeClick checks the group's active flag, local data folder and
 * version, and calls updateChallenge to download when needed; every success path activates the
 * group for the current user and starts ChallengeGroupOverViewActivity.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.ChallengeGroupApp
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.RecyclerViewChallengeGroups
import be.misano.infrastructure.ResultCode

import java.util.ArrayList

class ChallengeGroupsActivity : AppCompatActivity() {

    /**
     * Nullable, but dereferenced with !! in onCreate, onStart and the sync callback; these rely on
     * onCreate having assigned it first.
     */
    var mRecyclerView: RecyclerView? = null
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private var txtIntro: TextView? = null
    var btnInfo: ImageButton? = null
    /**
     * Latest groups read from the database, replaced wholesale on each reload; empty until
     * onCreate reads it.
     */
    var groups: List<ChallengeGroupApp> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_groups)

        Helper.setPlayTheme(window, applicationContext)

        // Reads once here so the list exists before onStart runs; the database is opened, read and
        // closed within a few lines, and the same pattern recurs in onStart and the sync callback.
        val dbFile = DbHelper(applicationContext, "SavedRoutes")
        dbFile.openOrCreateDb()
        groups = dbFile.allChallengesForList
        dbFile.close()

        txtIntro = findViewById(R.id.textViewIntro)
        btnInfo = findViewById(R.id.btnMoreInfo)
        mRecyclerView = findViewById(R.id.my_recycler_view)

        // use a linear layout manager
        mLinearLayoutManager = LinearLayoutManager(this)
        // Set after the theme call above, so this drawable is what shows behind the list.
        getWindow().setBackgroundDrawable(resources.getDrawable(R.drawable.splash_background))
        mRecyclerView!!.layoutManager = mLinearLayoutManager
        // Vertical dividers between rows; the !! below assumes the divider drawable resource
        // resolves.
        val dividerItemDecoration = DividerItemDecoration(
                applicationContext,
                DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(
                applicationContext,
                R.drawable.divider_list_trans)!!)
        mRecyclerView!!.addItemDecoration(dividerItemDecoration)
        // This manager replaces the one set above, and it is the one the list uses.
        val lm = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        mRecyclerView!!.setHasFixedSize(true)
        mRecyclerView!!.layoutManager = lm
    }

    /**
     * Click handler taking a View; opens the help screen with the challenge title and start help
     * text passed as the extras "TITLE" and "DESC".
     */
    fun openInfo(v: View) {
        val intent = Intent(this, HelpActivity::class.java)
        intent.putExtra("TITLE", getString(R.string.defChallenges))
        intent.putExtra("DESC",  getString(R.string.help_start))
        startActivity(intent)
    }

    /**
     * Offline, only a no-internet message is shown. Online, a yes/no dialog comes first, and only
     * the first button, labelled yes, starts the sync.
     */
    fun refreshPlayRoutes (v: View) {
        if (Helper.isOnline(applicationContext)) {
            val question = getString(R.string.scanChallengeInstructions2)
            val yesLabel = getString(R.string.rtpJa)
            val noLabel = getString(R.string.rtpNee)

            Helper.showMessageTwoButtons(question, yesLabel, noLabel, this, true, true) { result: String? ->
                if (result == "button1") {
                    // Stores 0 as the last-sync value before syncMyRoutes runs; the sync call also
                    // gets 0 for its three numeric arguments.
                    Helper.setLastSyncMyRoutes(applicationContext, 0)
                    AsyncTasks.syncMyRoutes(0, 0, 0,
                        applicationContext, this,
                        getString(R.string.syncPlayRoutes)
                    ) { _: Boolean ->
                        Helper.resetActiveChallenge()
                        // The callback ignores its Boolean, so the list is reread and rebuilt
                        // whether or not the sync succeeded; the active challenge is reset first,
                        // as in onStart.
                        val dbFile = DbHelper(applicationContext, "SavedRoutes")
                        dbFile.openOrCreateDb()
                        groups = dbFile.allChallengesForList
                        dbFile.close()
                        // With at least one group, the plain intro and the info button are shown
                        // and a success message follows. With zero groups, the HTML intro is used,
                        // the info button is removed from the layout and a no-routes message is
                        // shown.
                        if (groups.size > 0) {
                            if (txtIntro != null) {
                                txtIntro!!.text = getString(R.string.challengeIntro)
                            }
                            if (btnInfo != null) {
                                btnInfo!!.visibility = View.VISIBLE
                            }
                            val message = getString(R.string.refreshPlayRoutesRoutes)
                            Helper.showMessageOneButton(
                                message, "OK", this, true, true)
                        } else {
                            if (txtIntro != null) {
                                txtIntro!!.text = Helper.fromHtml(getString(R.string.challengeIntro1))
                            }
                            if (btnInfo != null) {
                                btnInfo!!.visibility = View.GONE
                            }
                            val message = getString(R.string.refreshPlayRoutesNoRoutes)
                            Helper.showMessageOneButton(
                                message, "OK", this, true, true)
                        }
                        // New adapter over a mutable copy of groups, so the adapter's list is a
                        // separate object from the field.
                        val myAdapter = RecyclerViewChallengeGroups(applicationContext, groups.toMutableList(), this)
                        mRecyclerView!!.adapter = myAdapter
                    }
                }
            }
        } else {
            val message = getString(R.string.refreshPlayRoutesButtonNoInternet)
            Helper.showMessageOneButton(
                message, "OK", this, true, true)
        }
    }

    //click listener
    fun onChallengeClick(challenge: ChallengeGroupApp) {
        //If the challenge is not yet activated, activate it
        if(challenge.active == 0) {
            // Not yet active: activation needs a connection, and the overview is started straight
            // after the activateChallenge call, with no check of its outcome.
            if (Helper.isOnline(applicationContext)) {
                val groupId = challenge.id
                // Requires stored user data; if getUserData returns null, the !! throws.
                Helper.activateChallenge(
                    groupId,
                    Helper.getUserData(applicationContext)?.id!!,
                    applicationContext)

                val intent = Intent(this, ChallengeGroupOverViewActivity::class.java)
                startActivity(intent)
            } else {
                val message = getString(R.string.viewDetailsChNoInternet)

                Helper.showMessageOneButton(
                    message, "OK", this, true, true)
            }
        } else { // Challenge already activated
            // Already active: with no local data folder a download is needed, and updateChallenge
            // is called for it only when online.
            val groupId = challenge.id
            // If there is currently no data folder
            if (!Helper.dataFolderForGroupExists(groupId, applicationContext)) {
                // Update challenge if online, otherwise show a message
                if (Helper.isOnline(applicationContext)) {
                    updateChallenge(challenge.id)
                } else {
                    val message = getString(R.string.openChallengeNoInternet)

                    Helper.showMessageOneButton(
                        message, "OK", this, true, true
                    )
                }
            } else { //data folder does exist
                // Challenge too old, update needed
                if (Helper.getVersionChallengeDataFolder(groupId, applicationContext) != challenge.version) {
                    // Reached when the folder's version differs from challenge.version in either
                    // direction, for example folder 3 against challenge 4; equal versions skip
                    // this and open the overview directly.
                    val message = getString(R.string.downloadBeforeCh)
                    val cancelLabel = getString(R.string.cancelButtonString)
                    val downloadLabel = getString(R.string.downloadChallengeUpdate)

                    // Here the labels run cancel then download, so "button2" means download,
                    // unlike the yes-first dialog in refreshPlayRoutes; choosing cancel does
                    // nothing.
                    Helper.showMessageTwoButtons(message, cancelLabel, downloadLabel, this, true, true) { result ->
                        if(result == "button2"){
                            updateChallenge(challenge.id)
                        }
                    }
                } else { //version folder is identical to version challenge
                    Helper.activateChallenge(
                        groupId,
                        Helper.getUserData(applicationContext)?.id!!,
                        applicationContext)

                    val intent = Intent(this, ChallengeGroupOverViewActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Checks connectivity again itself, so a caller may skip that check. It downloads the group
     * and maps each result string from the callback to a message, activating and opening the
     * overview only on "ok".
     */
    private fun updateChallenge(groupId: Int) {
        if (Helper.isOnline(applicationContext)) {
            // The group id is appended to the path, so group 42 gives ".../challenge/42".
            val url = "https://apps.routeservice.example/nl/webservices/challenge/" + groupId
            val frontEndMessage = getString(R.string.getChallenge)

            // Passes "update" as the mode and true for the Boolean flag, with frontEndMessage as
            // the progress text.
            AsyncTasks.downloadChallenge(url,
                "update", applicationContext, this, true, frontEndMessage) {
                    result ->
                if (result == "ok") {
                    Helper.activateChallenge(groupId,
                        Helper.getUserData(applicationContext)?.id!!,
                        applicationContext)
                    startActivity(Intent(this, ChallengeGroupOverViewActivity::class.java))
                } else if (result == "downloadError") {
                    // "downloadError", INVALID_REQUEST, "noGroups" and any unmatched result all
                    // show errorImortChallenge1; "noValidCode" and "noMatch" share
                    // errorImortChallenge3.
                    val message = getString(R.string.errorImortChallenge1)

                    Helper.showMessageOneButton(
                        message, "OK", this, true, true
                    )
                } else if (result == "noConnection") {
                    // A lost connection gets its own message, distinct from the generic download
                    // error.
                    val message = getString(R.string.errorImortChallenge)

                    Helper.showMessageOneButton(
                        message, "OK", this, true, true
                    )
                } else if (result == ResultCode.INVALID_REQUEST) {
                    val message = getString(R.string.errorImortChallenge1)

                    Helper.showMessageOneButton(
                        message, "OK", this, true, true
                    )
                } else if (result == "noGroups") {
                    val message = getString(R.string.errorImortChallenge1)

                    Helper.showMessageOneButton(
                        message, "OK", this, true, true
                    )
                } else if (result == "noValidCode") {
                    val message = getString(R.string.errorImortChallenge3)

                    Helper.showMessageOneButton(
                        message, "OK", this, true, true
                    )
                } else if (result == "noMatch") {
                    val message = getString(R.string.errorImortChallenge3)

                    Helper.showMessageOneButton(
                        message,"OK", this, true, true
                    )
                } else if (result == "wrongUser") {
                    val message = getString(R.string.errorImortChallenge4)

                    Helper.showMessageOneButton(
                        message, "OK", this, true, true
                    )
                } else if (result == "tooEarly") {
                    val message = getString(R.string.errorImortChallenge5)

                    Helper.showMessageOneButton(
                        message, "OK", this, true, true
                    )
                } else { // any other result is shown as a generic error
                    val message = getString(R.string.errorImortChallenge1)

                    Helper.showMessageOneButton(
                        message, "OK", this, true, true
                    )
                }
            }
        } else {
            // Offline: nothing is downloaded and only this message is shown.
            val message = getString(R.string.internetBeforDownload)

            Helper.showMessageOneButton(
                message, "OK", this, true, true
            )
        }
    }

    /**
     * Runs after onCreate and on each return to the screen, for example back from the overview, so
     * the list shows groups activated or synced in the meantime; the active challenge is reset
     * before reading.
     */
    override fun onStart() {
        super.onStart()

        Helper.resetActiveChallenge()
        val dbFile = DbHelper(applicationContext, "SavedRoutes")
        dbFile.openOrCreateDb()
        groups = dbFile.allChallengesForList
        dbFile.close()
        if (groups.size > 0) {
            if (txtIntro != null) {
                txtIntro!!.text = getString(R.string.challengeIntro)
            }
            if (btnInfo != null) {
                btnInfo!!.visibility = View.VISIBLE
            }
        } else {
            if (txtIntro != null) {
                txtIntro!!.text = Helper.fromHtml(getString(R.string.challengeIntro1))
            }
            if (btnInfo != null) {
                btnInfo!!.visibility = View.GONE
            }
        }
        // Replaces any previous adapter every time, so no adapter state carries over between
        // visits.
        val myAdapter = RecyclerViewChallengeGroups(applicationContext, groups.toMutableList(), this)
        mRecyclerView!!.adapter = myAdapter
    }


}
