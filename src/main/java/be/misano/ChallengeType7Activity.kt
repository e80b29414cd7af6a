/*
 * Runs one timed multiple-choice challenge item. onCreate loads the active group, route and item
 * through Helper, shows each answer whose text is non-null, remembers the one marked "(x)" and
 * starts a countdown of timeInSecs. Tapping an answer asks for confirmation; a confirmed right
 * answer scores the remaining seconds plus one, and a wrong one is recorded as a forfeit with zero
 * points. In both cases the whole group is written to the SavedRoutes database and the next
 * challenge is activated. onStop closes every run: if nothing was recorded yet it forfeits, then
 * returns the item and symbol ids as the result and finishes.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeItem
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser

import com.squareup.picasso.Picasso

import java.io.File

class ChallengeType7Activity : AppCompatActivity() {

    var chItem: ChallengeItem? = null
    private var checkBox1: CheckBox? = null
    private var checkBox2: CheckBox? = null
    private var checkBox3: CheckBox? = null
    private var checkBox4: CheckBox? = null
    private var container1: CardView? = null
    private var container2: CardView? = null
    private var container3: CardView? = null
    private var container4: CardView? = null
    var group : ChallengeGroup? = null
    private var option1: TextView? = null
    private var option2: TextView? = null
    private var option3: TextView? = null
    private var option4: TextView? = null
    private var picture: ImageView? = null
    private var route: Challenge? = null
    var routesDb: DbHelper? = null
    /**
     * Set right after the timer starts; sendAnswer subtracts it from stopTime to get the seconds
     * used.
     */
    var startTime : Long = 0
    var stopTime : Long = 0
    /**
     * Read from the launching intent and handed back unchanged in the result built by onStop.
     */
    private var symbolId: Long = 0
    var timer: CountDownTimer? = null
    var txtTimeLeft: TextView? = null
    private var txtQuestion: TextView? = null
    private var user: MobileUser? = null

    /**
     * Stays true until an answer is recorded; onStop reads it, so leaving the screen in any way
     * before confirming an answer records a zero-point forfeit.
     */
    var forfait = true
    /**
     * Plain text of the option marked "(x)". If several options are marked, the last one wins. If
     * none is marked it stays empty, and no non-empty answer can match it.
     */
    var rightAnswer = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_type7)
        // Now we fill all the views

        // First the Sqlite db
        routesDb = DbHelper(applicationContext, "SavedRoutes")

        // Now we keep the screen from locking
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        Helper.setPlayTheme(this.window, applicationContext)

        // Missing extras fall back to 0. The !! uses below throw a NullPointerException if the
        // user, group, route or item lookup returns null.
        val routeId = this.intent.getIntExtra("ROUTEID", 0)
        val chItemId = this.intent.getIntExtra("CHALLENGEITEMID", 0)
        symbolId = this.intent.getLongExtra("SYMBOLID", 0)
        user = Helper.getUserData(applicationContext)
        group = Helper.getActiveChallenge(user!!.id,applicationContext)
        route = Helper.getRouteInChallengeGroup(group!!,routeId)
        chItem = Helper.getChallengeItemInRoute(route!!,chItemId)

        txtTimeLeft = findViewById(R.id.textViewIntroTimeLeft)
        txtQuestion = findViewById(R.id.textViewQuestion)
        picture = findViewById(R.id.routePicture)

        val picasso = Picasso.get()
        // The folder path and the file name are joined without a separator, e.g. item 12 gives
        // "<folder>challenge_item_12.jpg".
        val path = Helper.getPathToChallengeGroupFolder(group!!.id, applicationContext) + "challenge_item_" + this.chItem!!.id + ".jpg"
        picasso.load(File(path)).fit().centerCrop().into(picture)

        checkBox1 = findViewById(R.id.answer1check)
        checkBox2 = findViewById(R.id.answer2check)
        checkBox3 = findViewById(R.id.answer3check)
        checkBox4 = findViewById(R.id.answer4check)

        option1 = findViewById(R.id.answer1)
        option2 = findViewById(R.id.answer2)
        option3 = findViewById(R.id.answer3)
        option4 = findViewById(R.id.answer4)

        container1 = findViewById(R.id.container1)
        container2 = findViewById(R.id.container2)
        container3 = findViewById(R.id.container3)
        container4 = findViewById(R.id.container4)

        if (txtQuestion != null) {
            // The "(landscape)" marker is removed from the question before it is shown.
            txtQuestion!!.text = this.chItem?.questionNl?.replace("(landscape)", "")
        }
        // The shown text and rightAnswer both have "(x)" stripped, so sendAnswer compares plain
        // text; two options with the same plain text would both count as right.
        var ans = this.chItem?.answer1
        if(ans != null){
            container1?.visibility = View.VISIBLE
            option1?.text =  ans.replace("(x)", "")
            if(ans.contains("(x)")) {
                rightAnswer = ans.replace("(x)", "")
            }
        }
        ans = this.chItem?.answer2
        if(ans != null){
            container2?.visibility = View.VISIBLE
            option2?.text =  ans.replace("(x)", "")
            if(ans.contains("(x)")) {
                rightAnswer = ans.replace("(x)", "")
            }
        }
        ans = this.chItem?.answer3
        if(ans != null){
            container3?.visibility = View.VISIBLE
            option3?.text =  ans.replace("(x)", "")
            if(ans.contains("(x)")) {
                rightAnswer = ans.replace("(x)", "")
            }
        }
        ans = this.chItem?.answer4
        if(ans != null){
            container4?.visibility = View.VISIBLE
            option4?.text =  ans.replace("(x)", "")
            if(ans.contains("(x)")) {
                rightAnswer = ans.replace("(x)", "")
            }
        }

        //Create Timer
        timer = object : CountDownTimer((1000 * this.chItem!!.timeInSecs).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 125000 ms left gives minutes 2 and seconds 5, shown as "02:05".
                val seconds = millisUntilFinished / 1000 % 60
                val minutes = millisUntilFinished / 1000 / 60
                txtTimeLeft?.text = String.format("%02d",minutes)+":"+String.format("%02d",seconds)
            }

            override fun onFinish() {
                // When time runs out, the dialog's callback calls onStop directly; forfait is
                // still true there, so the forfeit is recorded and the activity finishes.
                Helper.showMessageOneButtonWithCallback(getString(R.string.noPointsOutOfTime),"OK",this@ChallengeType7Activity,false, true){
                    onStop()
                }
            }

        }
        timer?.start()
        startTime = System.currentTimeMillis()
    }
    /**
     * A function called when the user loses or stops a challenge
    * */
    fun forfaitChallenge(){
        this.chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
        this.chItem!!.completed = 1
        this.chItem!!.pointsScored = 0
        this.chItem!!.secsToComplete = 0
        // The database is opened before the update and closed after it, the same sequence
        // sendAnswer uses for a right answer.
        routesDb!!.openOrCreateDb()
        routesDb!!.updateChallengeGroup(group!!,group!!.id,Helper.getUserData(applicationContext)!!.id)
        routesDb!!.close()
        Helper.setNewActivatedChallenge(group!!.id,Helper.getUserData(applicationContext)!!.id,applicationContext)
    }
    /**
     * Only boxes whose answer exists are unchecked, then this box is checked and its plain text is
     * sent. check2 to check4 follow the same pattern.
     */
    fun check1(v:View?) {
        if(this.chItem?.answer2!=null){checkBox2?.isChecked = false}
        if(this.chItem?.answer3!=null){checkBox3?.isChecked = false}
        if(this.chItem?.answer4!=null){checkBox4?.isChecked = false}
        checkBox1?.isChecked = true
        sendAnswer(this.chItem?.answer1!!.replace("(x)",""))
    }
    fun check2(v:View?) {
        if(this.chItem?.answer1!=null){checkBox1?.isChecked = false}
        if(this.chItem?.answer3!=null){checkBox3?.isChecked = false}
        if(this.chItem?.answer4!=null){checkBox4?.isChecked = false}
        checkBox2?.isChecked = true
        sendAnswer(this.chItem?.answer2!!.replace("(x)",""))
    }
    fun check3(v:View?) {
        if(this.chItem?.answer2!=null){checkBox2?.isChecked = false}
        if(this.chItem?.answer1!=null){checkBox1?.isChecked = false}
        if(this.chItem?.answer4!=null){checkBox4?.isChecked = false}
        checkBox3?.isChecked = true
        sendAnswer(this.chItem?.answer3!!.replace("(x)",""))
    }
    fun check4(v:View?) {
        if(this.chItem?.answer2!=null){checkBox2?.isChecked = false}
        if(this.chItem?.answer3!=null){checkBox3?.isChecked = false}
        if(this.chItem?.answer1!=null){checkBox1?.isChecked = false}
        checkBox4?.isChecked = true
        sendAnswer(this.chItem?.answer4!!.replace("(x)",""))
    }

    /**
     * An empty answer only shows the "no answer" message. Only "button1" records anything; any
     * other button leaves the timer running, so the user can choose again.
     */
    fun sendAnswer(answer:String){
        if(answer!=""){
            Helper.showMessageTwoButtons(String.format(getString(R.string.chDefAnswer),answer), getString(R.string.rtpJa), getString(R.string.rtpNee), this, false,true){button->
                if(button=="button1"){
                    if(answer == rightAnswer){
                        stopTime = System.currentTimeMillis()
                        // The Long difference is converted to Int and then divided as integers,
                        // which truncates: 14.7 s gives 14. With timeInSecs 60 the score is then
                        // 60 - 14 + 1 = 47.
                        val secsUsed = (stopTime - startTime).toInt()/1000
                        val score = this.chItem!!.timeInSecs - secsUsed + 1
                        this.chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
                        this.chItem!!.completed = 1
                        this.chItem!!.pointsScored = score
                        this.chItem!!.secsToComplete = secsUsed
                        routesDb!!.openOrCreateDb()
                        routesDb!!.updateChallengeGroup(group!!,group!!.id,Helper.getUserData(applicationContext)!!.id)
                        routesDb!!.close()
                        Helper.setNewActivatedChallenge(group!!.id,Helper.getUserData(applicationContext)!!.id,applicationContext)
                        // Cleared so that the onStop reached through the dialog below does not
                        // record a second, zero-point forfeit.
                        forfait = false
                    }else{
                        forfaitChallenge()
                        forfait = false
                    }
                    timer?.cancel()
                    // Shows pointsScored, which forfaitChallenge has set to 0 after a wrong
                    // answer. The callback then ends the activity through onStop.
                    Helper.showConfirmChallengeDialog(chItem!!.pointsScored,group!!, applicationContext, this, false){
                        this.onStop()
                    }
                }
            }
        }else{
            Helper.showMessageOneButtonWithCallback(getString(R.string.chNoAnswerGiven),"OK",this,false, true){

            }
        }
    }

    /**
     * Reached when the system stops the activity or when the dialog callbacks call it directly.
     * Because forfait is reset after the first record, repeated calls do not record again, but
     * each call still sets the result and finishes.
     */
    override fun onStop() {
        super.onStop()
        if(forfait){
            forfaitChallenge()
            forfait = false
        }
        val intent = Intent()
        intent.putExtra("challengeId", this.chItem!!.id)
        intent.putExtra("symbolId", symbolId)
        setResult(RESULT_OK, intent)
        this.timer?.cancel()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // Back navigation is disabled while a challenge is running
    override fun onBackPressed() {
    }
}
