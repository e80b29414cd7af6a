/*
 * Runs one timed multiple-choice question for a challenge item. onCreate uses the intent extras to
 * load the user, the active group, the route and the item through Helper, fills up to four answer
 * cards, notes which answer is marked "(x)", and starts a countdown. Tapping an answer goes
 * through check1 to check4 into sendAnswer, which asks for confirmation and then either scores the
 * item or zeroes it. Either way it saves the group through DbHelper and shows the points. The
 * shared forfait flag starts true, so any onStop that comes before a confirmed answer records zero
 * points. onStop always hands the item id and symbol id back as RESULT_OK and finishes.
 */
package be.misano

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeItem
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser

class ChallengeType2Activity : AppCompatActivity() {

    /**
     * Opened and closed around each write; never held open between them.
     */
    internal var routesDb: DbHelper? = null
    internal var group: ChallengeGroup? = null
    internal var timer: CountDownTimer? = null
    /**
     * Stays true until a confirmed answer has been handled. onStop reads it to decide whether to
     * record a forfeit.
     */
    internal var forfait:Boolean = true

    private var route:Challenge? = null
    private var user: MobileUser? = null
    internal var chItem: ChallengeItem? = null


    internal var txtTimeLeft: TextView? = null
    private var txtQuestion: TextView? = null
    private var checkBox1: CheckBox? = null
    private var checkBox2: CheckBox? = null
    private var checkBox3: CheckBox? = null
    private var checkBox4: CheckBox? = null
    private var option1: TextView? = null
    private var option2: TextView? = null
    private var option3: TextView? = null
    private var option4: TextView? = null
    private var container1: CardView? = null
    private var container2: CardView? = null
    private var container3: CardView? = null
    private var container4: CardView? = null
    /**
     * Only read from the intent and passed back unchanged in the result.
     */
    private var symbolId:Long = 0

    /**
     * The text of the option marked "(x)", with the marker removed. It stays "" if no option is
     * marked. If several are marked, the last non-null one wins, since answer4 is checked after
     * answer1. sendAnswer compares against it by exact string equality.
     */
    internal var rightAnswer: String = ""

    /**
     * Set just after the timer starts. sendAnswer measures the elapsed seconds from here.
     */
    internal var startTime: Long = 0
    internal var stopTime: Long = 0



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_type2)
        routesDb = DbHelper(applicationContext, "SavedRoutes")

        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        Helper.setPlayTheme(window, applicationContext)

        // Missing extras fall back to 0. The !! lookups below throw if any user, group, route or
        // item is not found.
        var routeId: Int = intent.getIntExtra("ROUTEID",0)
        var chItemId: Int = intent.getIntExtra("CHALLENGEITEMID",0)
        symbolId = intent.getLongExtra("SYMBOLID",0)

        user = Helper.getUserData(applicationContext)
        group = Helper.getActiveChallenge(user!!.id, applicationContext)
        route = Helper.getRouteInChallengeGroup(group!!, routeId)
        chItem = Helper.getChallengeItemInRoute(route!!, chItemId)

        txtTimeLeft = findViewById<TextView>(R.id.textViewIntroTimeLeft)

        // QUESTION
        txtQuestion = findViewById<TextView>(R.id.textViewQuestion)

        // ANSWERS
        checkBox1 = findViewById<CheckBox>(R.id.answer1check)
        checkBox2 = findViewById<CheckBox>(R.id.answer2check)
        checkBox3 = findViewById<CheckBox>(R.id.answer3check)
        checkBox4 = findViewById<CheckBox>(R.id.answer4check)
        option1 = findViewById<TextView>(R.id.answer1)
        option2 = findViewById<TextView>(R.id.answer2)
        option3 = findViewById<TextView>(R.id.answer3)
        option4 = findViewById<TextView>(R.id.answer4)
        container1 = findViewById<CardView>(R.id.container1)
        container2 = findViewById<CardView>(R.id.container2)
        container3 = findViewById<CardView>(R.id.container3)
        container4 = findViewById<CardView>(R.id.container4)


        if (txtQuestion != null) {
            // Strips the "(landscape)" tag so it never appears in the question text.
            txtQuestion!!.setText(chItem?.questionNl?.replace("(landscape)", ""))
        }

        // the right answer is marked with "(x)"
        if (chItem?.answer1 != null) {
            // Only non-null answers get their card made visible and their text set, with the "(x)"
            // marker removed from the display.
            container1?.visibility = View.VISIBLE
            option1?.setText(chItem!!.answer1!!.replace("(x)", ""))
            if (chItem!!.answer1!!.contains("(x)")) {
                rightAnswer = chItem!!.answer1!!.replace("(x)", "")
            }
        }
        if (chItem?.answer2 != null) {
            container2?.visibility = View.VISIBLE
            option2?.setText(chItem!!.answer2!!.replace("(x)", ""))
            if (chItem!!.answer2!!.contains("(x)")) {
                rightAnswer = chItem!!.answer2!!.replace("(x)", "")
            }
        }
        if (chItem?.answer3 != null) {
            container3?.visibility = View.VISIBLE
            option3?.setText(chItem!!.answer3!!.replace("(x)", ""))
            if (chItem!!.answer3!!.contains("(x)")) {
                rightAnswer = chItem!!.answer3!!.replace("(x)", "")
            }
        }
        if (chItem?.answer4 != null) {
            container4?.visibility = View.VISIBLE
            option4?.setText(chItem!!.answer4!!.replace("(x)", ""))
            if (chItem!!.answer4!!.contains("(x)")) {
                rightAnswer = chItem!!.answer4!!.replace("(x)", "")
            }
        }

        // count down the time allowed for the challenge
        var timeInMillis = chItem!!.timeInSecs * 1000

        // Ticks once per second, updating the remaining time shown as mm:ss.
        timer = object : CountDownTimer(timeInMillis.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 75400 ms left gives 75 s, which is 1 minute and 15 seconds, shown
                // as 01:15.
                var seconds = millisUntilFinished / 1000
                val minutes = seconds / 60
                seconds = seconds % 60

                if (txtTimeLeft != null) {
                    txtTimeLeft!!.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds))
                }
            }

            // Time ran out. After OK, the callback calls onStop while forfait is still true, so
            // the item is saved with zero points.
            override fun onFinish() {
                var theMessage = getString(R.string.noPointsOutOfTime)
                var theActivity = this@ChallengeType2Activity

                var callback: (String?) -> Unit = {

                    theActivity.onStop()


                }
                Helper.showMessageOneButtonWithCallback(theMessage, "OK", theActivity, false, true, callback)
            }

        }
        timer?.start()
        startTime = System.currentTimeMillis()

    }

    // closes the challenge without points
    fun forfaitChallenge(){
        // Marks the item completed with no points and no time, using the same fields a correct
        // answer fills in.
        chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
        chItem!!.completed = 1
        chItem!!.pointsScored = 0
        chItem!!.secsToComplete = 0

        // The item fields must be set before this write, because the update is given the whole
        // group rather than the item.
        routesDb!!.openOrCreateDb()
        routesDb!!.updateChallengeGroup(group!!, group!!.id, Helper.getUserData(applicationContext)!!.id)
        routesDb!!.close()
        // Called with the group and user id, just as after a correct answer.
        Helper.setNewActivatedChallenge(group!!.id, Helper.getUserData(applicationContext)!!.id, applicationContext)

    }


    /**
     * Unticks the other boxes that have answers, ticks this one, and submits this option's text
     * without its marker. Only one box is ever left ticked. check2 to check4 do the same for their
     * own option.
     */
    fun check1(v: View) {
        if (chItem?.answer2 != null) {
            checkBox2?.setChecked(false)
        }
        if (chItem?.answer3 != null) {
            checkBox3?.setChecked(false)
        }
        if (chItem?.answer4 != null) {
            checkBox4?.setChecked(false)
        }
        checkBox1?.setChecked(true)
        sendAnswer(chItem!!.answer1!!.replace("(x)", ""))
    }

    fun check2(v: View) {
        if (chItem?.answer1 != null) {
            checkBox1?.setChecked(false)
        }
        if (chItem?.answer3 != null) {
            checkBox3?.setChecked(false)
        }
        if (chItem?.answer4 != null) {
            checkBox4?.setChecked(false)
        }
        checkBox2?.setChecked(true)
        sendAnswer(chItem!!.answer2!!.replace("(x)", ""))
    }

    fun check3(v: View) {
        if (chItem?.answer2 != null) {
            checkBox2?.setChecked(false)
        }
        if (chItem?.answer1 != null) {
            checkBox1?.setChecked(false)
        }
        if (chItem?.answer4 != null) {
            checkBox4?.setChecked(false)
        }
        checkBox3?.setChecked(true)
        sendAnswer(chItem!!.answer3!!.replace("(x)", ""))
    }

    fun check4(v: View) {
        if (chItem?.answer2 != null) {
            checkBox2?.setChecked(false)
        }
        if (chItem?.answer3 != null) {
            checkBox3?.setChecked(false)
        }
        if (chItem?.answer1 != null) {
            checkBox1?.setChecked(false)
        }
        checkBox4?.setChecked(true)
        sendAnswer(chItem!!.answer4!!.replace("(x)", ""))
    }

    fun sendAnswer(answer: String) {
        // The chosen option's text was empty after removing "(x)". The player only sees a notice,
        // and nothing is saved.
        if (answer == "") {
            val theMessage = getString(R.string.chNoAnswerGiven)
            var callback: (String?) -> Unit = {

            }
            Helper.showMessageOneButtonWithCallback(theMessage, "OK", this, false, true,callback)

        } else {
            // Asks the player to confirm the answer. Only "button1" from the callback acts; the
            // other button leaves the question open with the timer running.
            val theMessage = String.format(getString(R.string.chDefAnswer),answer)
            val theButton1 = getString(R.string.rtpJa)
            val theButton2 = getString(R.string.rtpNee)
            val theActivity = this
            var callback: (String?) -> Unit = { buttonPressed ->
                if (buttonPressed == "button1") {
                    if (answer == rightAnswer) {

                        // Points are one more than the whole seconds left. For example, with
                        // timeInSecs 60 and an answer after 12.8 s: diff is 12800, secsPassed is
                        // 12, secsLeft is 48, and pointsWon is 49.
                        stopTime = System.currentTimeMillis()
                        val diff = (stopTime - startTime).toInt()
                        val secsPassed = diff / 1000
                        val secsLeft = chItem!!.timeInSecs - secsPassed
                        val pointsWon = secsLeft + 1

                        chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
                        chItem!!.completed = 1
                        chItem!!.pointsScored = pointsWon
                        chItem!!.secsToComplete = secsPassed

                        routesDb!!.openOrCreateDb()
                        routesDb!!.updateChallengeGroup(group!!, group!!.id, Helper.getUserData(applicationContext)!!.id)
                        routesDb!!.close()
                        Helper.setNewActivatedChallenge(group!!.id, Helper.getUserData(applicationContext)!!.id, applicationContext)

                        forfait=false


                    } else {
                        // A wrong confirmed answer is saved exactly like a forfeit, with zero
                        // points.
                        theActivity.forfaitChallenge()
                        // Cleared so that the later onStop does not save a forfeit again.
                        forfait=false
                    }

                    // Cancelled so that onFinish cannot fire and show the out-of-time message
                    // after the answer.
                    theActivity.timer?.cancel()
                    // Read after either branch, so it holds pointsWon or 0.
                    val points = theActivity.chItem!!.pointsScored
                    val group = theActivity.group
                    var callbackPoints: (String?) -> Unit = {

                        theActivity.onStop()


                    }
                    Helper.showConfirmChallengeDialog(points, group!!, theActivity.applicationContext, theActivity, false,
                        callbackPoints)

                }

            }
            Helper.showMessageTwoButtons(theMessage, theButton1, theButton2, this, false, true,callback)
        }
    }

    /**
     * Runs both when the screen leaves the foreground and when the callbacks call it directly, so
     * leaving the app ends the challenge. Because finish() makes the system stop the activity as
     * well, this can run twice; by then forfait is false, so the second run does not write again.
     */
    override fun onStop() {
        super.onStop()
        if(forfait) {
            forfaitChallenge()
            forfait = false
        }

        val intent = Intent()
        intent.putExtra("challengeId",chItem!!.id)
        intent.putExtra("symbolId",symbolId)
        setResult(Activity.RESULT_OK, intent)
        timer?.cancel()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Left empty on purpose, so Back does nothing. The screen closes only through an answer, the
     * timeout, or leaving the app.
     */
    override fun onBackPressed() {
        // disable back button
    }

}
