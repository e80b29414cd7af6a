/*
 * Shows one timed quiz question from the user's active challenge group, takes a typed answer,
 * scores it and saves the result to the local database. onCreate looks up the user, active group,
 * route and item from the intent ids, builds the question text and starts a countdown. sendAnswer
 * checks either an exact text match or a number within a tolerance, then stores a time-based score
 * or a zero score. onStop records a forfeit if no result was stored yet, returns the item and
 * symbol ids as the result, and finishes. The shared forfait flag keeps onStop from writing a
 * forfeit after an answer has already been recorded.
 */
package be.misano

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeItem
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper.Companion.getActiveChallenge
import be.misano.infrastructure.Helper.Companion.getChallengeItemInRoute
import be.misano.infrastructure.Helper.Companion.getRouteInChallengeGroup
import be.misano.infrastructure.Helper.Companion.getUserData
import be.misano.infrastructure.Helper.Companion.setNewActivatedChallenge
import be.misano.infrastructure.Helper.Companion.setPlayTheme
import be.misano.infrastructure.Helper.Companion.showConfirmChallengeDialog
import be.misano.infrastructure.Helper.Companion.showMessageOneButtonWithCallback
import be.misano.infrastructure.Helper.Companion.showMessageTwoButtons
import be.misano.infrastructure.MobileUser

import java.util.Locale

class ChallengeType1Activity : AppCompatActivity() {

    private var route: Challenge?         = null
    /**
     * The item being answered; its completion fields are set here before the whole group is saved.
     */
    var chItem: ChallengeItem?   = null
    private var user: MobileUser?         = null
    var routesDb: DbHelper?      = null
    var group: ChallengeGroup?   = null
    var timer: CountDownTimer?   = null

    var txtTimeLeft: TextView?      = null
    private var txtQuestion: TextView?    = null
    private var answer: EditText?         = null

    /**
     * Set right after the timer starts; elapsed whole seconds from here decide the points.
     */
    private var startTime: Long           = 0
    private var stopTime: Long            = 0

    /**
     * Not used for scoring; it is passed back unchanged in the result intent.
     */
    private var symbolId: Long            = 0
    /**
     * Stays true until an answer is recorded, so stopping the activity before then counts as a
     * forfeit.
     */
    var forfait: Boolean                  = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_type1)

        // Each write below opens this database, updates it and closes it again.
        routesDb                  = DbHelper(this.applicationContext, "SavedRoutes")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setPlayTheme(window, applicationContext)

        // Missing extras fall back to 0.
        val routeId = intent.getIntExtra("ROUTEID",0)
        val chItemId = intent.getIntExtra("CHALLENGEITEMID",0)
        symbolId = intent.getLongExtra("SYMBOLID",0)

        user = getUserData(this.applicationContext)
        // Requires stored user data, an active group, and the route and item with the given ids;
        // each !! throws if one is missing.
        group = getActiveChallenge(user!!.id, this.applicationContext)
        route = getRouteInChallengeGroup(group!!, routeId)
        chItem = getChallengeItemInRoute(route!!, chItemId)

        txtTimeLeft = findViewById(R.id.textViewIntroTimeLeft)
        txtQuestion = findViewById(R.id.textViewQuestion)
        answer = findViewById(R.id.answer)

        // The placeholder +5555555+ is replaced by the answer1 values of items with typeId 10 that
        // scored points, sorted by question text, so items answered "A" and "B" give "AB". With
        // none, the placeholder and its surrounding right single quotes become
        // nolettersFoundString. In both branches, literal \n sequences become line breaks and the
        // "(landscape)" marker is removed.
        if (chItem!!.questionNl!!.contains("+5555555+")) {
            val colLetters = route!!.items!!.filter {
                it.typeId == 10 && it.pointsScored > 0
            }.sortedBy {
                it.questionNl
            }
            var letterList = ""
            colLetters.forEach {
                letterList += it.answer1
            }
            letterList = if (letterList == "") {
                chItem?.questionNl?.replace("\\n", "\n")?.replace("\u2019+5555555+\u2019", getString(R.string.nolettersFoundString))?.replace("(landscape)", "").toString()
            } else {
                chItem?.questionNl?.replace("\\n", "\n")?.replace("+5555555+", letterList)?.replace("(landscape)", "").toString()
            }
            txtQuestion?.text = letterList
        } else {
            txtQuestion?.text = chItem?.questionNl?.replace("\\n", "\n")?.replace("(landscape)", "")
        }

        // Runs for timeInSecs seconds and ticks once per second; 125000 ms left shows as 2 minutes
        // and 5 seconds, "02:05".
        timer = object : CountDownTimer((chItem?.timeInSecs!! * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val minutesLeft = millisUntilFinished / 1000 / 60
                val secondsLeft = millisUntilFinished / 1000 % 60
                if(txtTimeLeft != null)
                {
                    txtTimeLeft?.text = "${String.format("%02d", minutesLeft)}:${String.format("%02d", secondsLeft)}"
                }

            }

            override fun onFinish() {
                // When time runs out, the callback calls onStop; forfait is still true there, so a
                // zero score is saved before the activity finishes.
                showMessageOneButtonWithCallback(getString(R.string.noPointsOutOfTime), "OK", this@ChallengeType1Activity, false, true) {
                    onStop()
                   }
            }
        }
        timer?.start()
        startTime = System.currentTimeMillis()

    }

    /**
     * Back is ignored, so the screen closes only through an answer, the timer or onStop.
     */
    override fun onBackPressed() {
        //no way out
    }

    /**
     * Marks the item completed with zero points and zero seconds, saves the whole group, then
     * calls setNewActivatedChallenge for this group and user. It leaves forfait unchanged, so
     * callers reset it themselves.
     */
    fun forfaitChallenge()
    {
        //forfait challenge
        chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
        chItem!!.completed = 1
        chItem!!.pointsScored = 0
        chItem!!.secsToComplete = 0
        routesDb!!.openOrCreateDb()
        routesDb!!.updateChallengeGroup(group!!, group!!.id, getUserData(applicationContext)!!.id)
        routesDb!!.close()
        setNewActivatedChallenge(group!!.id, getUserData(applicationContext)!!.id, applicationContext)
    }

    fun sendAnswer(v: View) {
        // Spaces are removed and the text is lowercased in the default locale before comparing.
        val answerGiven = answer!!.text.toString().replace(" ", "").lowercase(Locale.getDefault())

        // A numeric answer key has the form "(N+D)": "(120+5)" loses its brackets to become
        // "120+5", splits into 120 and 5, and accepts any answer from 115 to 125.
        if (chItem!!.answer1!!.contains("(+"))
        {
            val answerParts = chItem!!.answer1!!.replace("(","").replace(")","").split("+")

            val rightNumber = answerParts[0].toInt()
            val allowedDeviation = answerParts[1].toInt()
            // This parses the raw text, not answerGiven, so an inner space such as "1 20" makes it
            // non-numeric.
            val answerInt = answer!!.text.toString().toIntOrNull()

            if(answerInt == null)
            {
                showMessageOneButtonWithCallback(getString(R.string.answerNotNumeric), "OK", this, false, true) {}
            }
            else {
                // Only the "button1" choice acts; any other choice does nothing and the timer
                // keeps running, so the player can edit the answer.
                showMessageTwoButtons(String.format(getString(R.string.chDefAnswer), answerGiven), getString(R.string.rtpJa), getString(
                    R.string.rtpNee
                ), this, cancelable = false, true) {
                    if (it == "button1") {
                        var answerFinal = false

                        // correct when the answer lies within the allowed deviation of the right number
                        if ((if (rightNumber > answerInt) rightNumber - answerInt else answerInt - rightNumber) <= allowedDeviation)
                        {
                            answerFinal = true
                        }
                        if (answerFinal) {
                            stopTime = System.currentTimeMillis()
                            // Points are timeInSecs minus elapsed whole seconds plus one: with 60
                            // seconds allowed and an answer after 12.7 s, secsDiff is 12 and
                            // points are 49.
                            val secsDiff: Int =
                                (stopTime - startTime).toInt() / 1000
                            val points: Int = chItem!!.timeInSecs - secsDiff + 1
                            //always update DB for challenge completed
                            chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
                            chItem!!.completed = 1
                            chItem!!.pointsScored = points
                            chItem!!.secsToComplete = secsDiff
                            routesDb!!.openOrCreateDb()
                            routesDb!!.updateChallengeGroup(
                                group!!,
                                group!!.id,
                                getUserData(applicationContext)!!.id
                            )
                            routesDb!!.close()
                            setNewActivatedChallenge(
                                group!!.id,
                                getUserData(applicationContext)!!.id,
                                applicationContext
                            )
                            // Cleared so the later onStop does not overwrite this score with a
                            // forfeit.
                            forfait = false
                        } //answer == correct
                        else //answer is not matching correct answer
                        {
                            forfaitChallenge()
                            forfait = false
                        }

                        // Cancelled so onFinish cannot show the out-of-time message after a result
                        // is stored.
                        timer?.cancel()

                        // Shows the stored points (0 after a wrong answer); its callback calls
                        // onStop to return the result and finish.
                        showConfirmChallengeDialog(
                            chItem!!.pointsScored,
                            group!!,
                            applicationContext,
                            this@ChallengeType1Activity,
                            false
                        ) { instance ->
                            onStop()
                        }
                    }//yes-button
                }
            }
        }
        else {
            // An answer that is empty after removing spaces only prompts the player; nothing is
            // recorded and the timer keeps running.
            if (answerGiven == "") {
                showMessageOneButtonWithCallback(
                    getString(R.string.chNoAnswerGiven),
                    "OK",
                    this,
                    false,
                    true
                ) {}
            } else {

                showMessageTwoButtons(
                    String.format(getString(R.string.chDefAnswer), answer!!.text.toString()), getString(
                        R.string.rtpJa), getString(R.string.rtpNee), this, cancelable = false, true) {

                    if (it == "button1") {
                        // Both sides get the same normalization, so "New York" matches a stored
                        // "newyork".
                        if (answerGiven == chItem!!.answer1!!.replace(" ", "").lowercase(Locale.getDefault())) {
                            stopTime = System.currentTimeMillis()
                            val secsDiff: Int = (stopTime - startTime).toInt() / 1000
                            val points: Int =
                                chItem!!.timeInSecs - secsDiff + 1
                            //always update DB for challenge completed
                            chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
                            chItem!!.completed = 1
                            chItem!!.pointsScored = points
                            chItem!!.secsToComplete = secsDiff
                            routesDb!!.openOrCreateDb()
                            routesDb!!.updateChallengeGroup(
                                group!!,
                                group!!.id,
                                getUserData(applicationContext)!!.id
                            )
                            routesDb!!.close()
                            setNewActivatedChallenge(
                                group!!.id,
                                getUserData(applicationContext)!!.id,
                                applicationContext
                            )
                            forfait = false
                        } //answer == correct
                        else //answer is not matching correct answer
                        {
                            forfaitChallenge()
                            forfait = false
                        }

                        timer?.cancel()

                        showConfirmChallengeDialog(
                            chItem!!.pointsScored,
                            group!!,
                            applicationContext,
                            this@ChallengeType1Activity,
                            false
                        ) { instance ->
                                onStop()
                        }
                    } //yes-button
                }//dialog
            }
        }
    }

    /**
     * Android also calls this when the activity stops being visible, so leaving the app before
     * answering records a forfeit and closes the question.
     */
    override fun onStop() {
        super.onStop()
        if(forfait)
        {
            forfaitChallenge()
            forfait = false
        }

        // Both correct and forfeited outcomes return RESULT_OK with the item id and symbol id.
        val resultIntent = Intent()
        resultIntent.putExtra("challengeId", chItem!!.id)
        resultIntent.putExtra("symbolId", symbolId)
        setResult(Activity.RESULT_OK, resultIntent)

        // Covers the paths that reach onStop without going through sendAnswer, such as leaving the
        // app.
        timer?.cancel()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
