/*
 * Runs one timed answer-entry challenge. It reads the active challenge item for the current user
 * from the intent extras, shows the item's picture and question, and counts down the item's time
 * limit. sendAnswer asks for confirmation, then checks the typed answer either as a number within
 * a margin or as an exact text match with spaces removed and case ignored. A correct answer scores
 * the seconds left plus one. A wrong answer, a timeout or the activity stopping all go through
 * forfaitChallenge for zero points. The forfait flag makes onStop write a forfeit only when no
 * answer was judged.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeItem
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser

import com.squareup.picasso.Picasso

import java.io.File
import java.util.Locale

class ChallengeType6Activity : AppCompatActivity() {

    private var routesDb: DbHelper? = null
    private var group: ChallengeGroup? = null
    private var chItem: ChallengeItem? = null
    private var route: Challenge? = null
    /**
     * Set at the end of onCreate and compared with stopTime to get the whole seconds spent
     * answering.
     */
    private var startTime: Long = 0
    private var stopTime: Long = 0
    private var txtQuestion: TextView? = null
    /**
     * Not used in the challenge logic, only passed back unchanged in the result intent.
     */
    private var symbolId: Long = 0
    private var picture: ImageView? = null
    private var user: MobileUser? = null
    private var answer: EditText? = null
    private var txtTimeLeft: TextView? = null
    private var timer: CountDownTimer? = null
    /**
     * Stays true until sendAnswer judges an answer, and onStop reads it to decide whether to
     * forfeit.
     */
    private var forfait = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_type6)

        routesDb = DbHelper(applicationContext, "SavedRoutes")

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Helper.setPlayTheme(this.window, applicationContext)

        // Missing extras default to 0, and the !! on the lookups below throws if any of them
        // returns null.
        val activatedRouteId = intent.getIntExtra("ROUTEID", 0)
        val activatedChId = intent.getIntExtra("CHALLENGEITEMID", 0)
        symbolId = intent.getLongExtra("SYMBOLID", 0)

        user = Helper.getUserData(applicationContext)
        group = Helper.getActiveChallenge(user!!.id, applicationContext)
        route = Helper.getRouteInChallengeGroup(group!!, activatedRouteId)
        chItem = Helper.getChallengeItemInRoute(route!!, activatedChId)

        txtTimeLeft = findViewById<TextView>(R.id.textViewIntroTimeLeft)
        txtQuestion = findViewById(R.id.textViewQuestion)
        answer = findViewById(R.id.answer)
        picture = findViewById(R.id.routePicture)
        // The image path is the group folder plus "challenge_item_<id>.jpg", scaled to fill the
        // view and cropped.
        Picasso.get().load(File(Helper.getPathToChallengeGroupFolder(group!!.id, applicationContext) + "challenge_item_" + chItem!!.id + ".jpg")).fit().centerCrop().into(picture)
        // The "(landscape)" marker is removed from the question text before it is shown.
        txtQuestion?.text = chItem?.questionNl?.replace("(landscape)","")

        // Seconds become milliseconds, so a limit of 90 gives a 90000 ms countdown ticking every
        // second.
        val timeToComplete = chItem!!.timeInSecs * 1000.toLong()
        timer = object : CountDownTimer(timeToComplete, 1000) { // adjust the milli seconds here

            override fun onTick(millisUntilFinished: Long) {
                // For example, 125400 ms left gives 125 seconds, which is shown as "02:05".
                val seconds = millisUntilFinished / 1000
                val minutes = seconds / 60
                val remainingSeconds = seconds % 60

                if (txtTimeLeft != null) {
                    val minutesString = String.format("%02d", minutes)
                    val secondsString = String.format("%02d", remainingSeconds)
                    txtTimeLeft?.text = "$minutesString:$secondsString"
                }
            }

            override fun onFinish() {

                val message = getString(R.string.noPointsOutOfTime)
                // The dialog callback calls onStop directly, which forfeits because forfait is
                // still true, then returns the result and finishes.
                Helper.showMessageOneButtonWithCallback(message, "OK", this@ChallengeType6Activity, false, true, { onStop() })
            }
        }
        timer?.start()

        startTime = System.currentTimeMillis()
    }

    /**
     * Marks the item completed with 0 points and 0 seconds, writes the whole group back and moves
     * on to the next challenge. It leaves forfait alone, so each caller must clear it.
     */
    fun forfaitChallenge() {
        chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
        chItem!!.completed = 1
        chItem!!.pointsScored = 0
        chItem!!.secsToComplete = 0
        routesDb!!.openOrCreateDb()
        routesDb!!.updateChallengeGroup(group!!,group!!.id,Helper.getUserData(applicationContext)?.id!!)
        routesDb!!.close()
        Helper.setNewActivatedChallenge(group!!.id,Helper.getUserData(applicationContext)!!.id,applicationContext)
    }

    fun sendAnswer(v: View) {
        // Spaces are stripped before both the numeric and the text comparison.
        val givenAnswer = answer!!.text.toString().replace(" ", "")
        val givenAnswerLowerCase = givenAnswer.lowercase(Locale.getDefault())
        // A numeric answer is stored as "number(+margin)", e.g. "120(+5)" gives 120 with margin 5,
        // so 115 to 125 are accepted.
        if (chItem!!.answer1.contains("(+")) {
            // Numeric answer in the form "number(+allowed deviation)"
            val answerData = chItem!!.answer1
                .replace("(","")
                .replace(")","")
                .split("+")
            // "120(+5)" becomes "120+5" and then ["120", "5"], and toInt throws if the stored
            // answer does not follow this form.
            val definedAnswer = answerData[0].toInt()
            val acceptedMarge = answerData[1].toInt()
            // Parsed from the space-stripped copy, so " 16 " counts as 16.
            val givenNumber = givenAnswer.toIntOrNull()
            // Non-numeric input only shows a message, and the timer keeps running so the user can
            // try again.
            if (givenNumber == null) {
                Helper.showMessageOneButtonWithCallback(getString(R.string.answerNotNumeric),"OK", this, false, true, {} )
            }
            else {
                val confirmMessage = java.lang.String.format(getString(R.string.chDefAnswer), givenAnswerLowerCase)
                // Scoring happens only when the first button is chosen. The other choice leaves
                // the challenge open.
                Helper.showMessageTwoButtons(confirmMessage, getString(R.string.rtpJa), getString(R.string.rtpNee), this, false, true) { button ->
                    if (button == "button1") {
                        //Calculate difference between given answer and defined answer
                        val big: Int
                        val small: Int
                        if (definedAnswer > givenNumber) {
                            big = definedAnswer
                            small = givenNumber
                        }
                        else {
                            big = givenNumber
                            small = definedAnswer
                        }
                        // The margin is inclusive: with 120 and margin 5, an answer of 125 scores
                        // and 126 forfeits.
                        if (big - small <= acceptedMarge) { //answer is correct, provide points
                            stopTime = System.currentTimeMillis()
                            // For example, 42500 ms elapsed gives 42 seconds, so a 90-second item
                            // scores 90 - 42 + 1 = 49 points.
                            val secondsUsed = (stopTime - startTime).toInt() / 1000
                            val pointsToBeWon = (chItem!!.timeInSecs - secondsUsed + 1)
                            chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
                            chItem!!.completed = 1
                            chItem!!.pointsScored = pointsToBeWon
                            chItem!!.secsToComplete = secondsUsed
                            routesDb!!.openOrCreateDb()
                            routesDb!!.updateChallengeGroup(group!!,group!!.id,Helper.getUserData(applicationContext)?.id!!)
                            routesDb!!.close()
                            Helper.setNewActivatedChallenge(group!!.id,Helper.getUserData(applicationContext)!!.id,applicationContext)
                            forfait = false
                        }
                        else {
                            // A wrong answer is recorded as a forfeit, and the flag is cleared so
                            // onStop does not write it a second time.
                            forfaitChallenge()
                            forfait = false
                        }
                        // The timer is cancelled before the result dialog, so onFinish cannot open
                        // its timeout dialog over it. The dialog callback then calls onStop.
                        timer?.cancel()
                        Helper.showConfirmChallengeDialog(chItem!!.pointsScored, group!!,applicationContext, this, false, { callBack -> onStop() })
                    }
                }
            }
        }
        else {
            // Because spaces were stripped, an answer of only spaces counts as empty.
            if (givenAnswerLowerCase == "") {
                val message = getString(R.string.chNoAnswerGiven)
                Helper.showMessageOneButtonWithCallback(message, "OK", this, false, true) {}
            }
            else {
                // The confirmation shows the raw typed text, while the numeric branch shows the
                // stripped lowercase version.
                val confirmMessage = java.lang.String.format(getString(R.string.chDefAnswer), answer!!.text.toString())
                Helper.showMessageTwoButtons(confirmMessage, getString(R.string.rtpJa), getString(R.string.rtpNee), this, false, true) { button ->
                    if (button == "button1") {
                        // The stored answer is normalised the same way, so a typed "Grand Place"
                        // matches a stored "grandplace".
                        val definedAnswer = chItem!!.answer1
                            .replace(" ","")
                            .lowercase(Locale.getDefault())
                        if (givenAnswerLowerCase == definedAnswer) { //answer is correct, provide points
                            stopTime = System.currentTimeMillis()
                            val secondsUsed = (stopTime - startTime).toInt() / 1000
                            // Points are computed the same way as in the numeric branch: the limit
                            // minus the whole seconds used, plus one.
                            val pointsToBeWon = (chItem!!.timeInSecs - secondsUsed + 1)
                            chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
                            chItem!!.completed = 1
                            chItem!!.pointsScored = pointsToBeWon
                            chItem!!.secsToComplete = secondsUsed
                            routesDb!!.openOrCreateDb()
                            routesDb!!.updateChallengeGroup(group!!,group!!.id,Helper.getUserData(applicationContext)?.id!!)
                            routesDb!!.close()
                            Helper.setNewActivatedChallenge(group!!.id,Helper.getUserData(applicationContext)!!.id,applicationContext)
                            forfait = false
                        }
                        else {
                            forfaitChallenge()
                            forfait = false
                        }
                        timer?.cancel()
                        Helper.showConfirmChallengeDialog(chItem!!.pointsScored, group!!,applicationContext, this, false, { callBack -> onStop() })
                    }
                }
            }
        }
    }

    /**
     * Runs both when the system stops the activity and when a dialog callback calls it, so leaving
     * the app mid-challenge forfeits. On a repeat call the cleared flag prevents a second write.
     */
    override fun onStop() {
        super.onStop()

        if (forfait) {
            forfaitChallenge()
            forfait = false
        }
        val returnIntent = Intent()
        // The caller gets the item id and the symbol id it sent, always with RESULT_OK.
        returnIntent.putExtra("challengeId", chItem!!.id)
        returnIntent.putExtra("symbolId", symbolId)
        setResult(RESULT_OK, returnIntent)
        timer?.cancel()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The back button is ignored, so the screen closes only through an answer, the timeout or the
     * activity stopping.
     */
    override fun onBackPressed() {
        //do nothing
    }
}
