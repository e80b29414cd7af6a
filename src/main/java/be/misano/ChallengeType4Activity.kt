/*
 * Plays one audio clip for a challenge item, then shows the question and runs a countdown while
 * the user types an answer. onCreate resolves the user, the active challenge group, the route and
 * the item from the intent ids, and shows the item's time limit. playAudio checks the volume, and
 * playMp3 takes transient audio focus and plays the item's mp3 from the group folder; when the
 * clip ends it reveals the question, starts the countdown and records the start time. sendAnswer
 * asks for confirmation, then scores the answer (numeric with tolerance, or a text match) or
 * forfeits, saves the group and shows a result dialog whose callback calls onStop. The forfait
 * flag is shared by sendAnswer and onStop, so leaving before an answer is judged records zero
 * points.
 */
package be.misano

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeItem
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser

import java.io.File

class ChallengeType4Activity : AppCompatActivity() {

    var group : ChallengeGroup? = null
    /**
     * Results are written onto this item, which is reached through route and then group, and then
     * the whole group is saved rather than the item alone.
     */
    var chItem : ChallengeItem? = null
    private var route: Challenge? = null
    private var user: MobileUser? = null
    /**
     * Set when the clip ends and the countdown starts; stopTime minus startTime gives the seconds
     * used for a correct answer.
     */
    var startTime : Long = 0
    var stopTime : Long = 0
    /**
     * Read from the intent and only handed back in the result intent built in onStop.
     */
    private var symbolId : Long = 0;

    /**
     * A new player is created on each play; it is released on completion, on failure, or in onStop
     * while isPlaying is true.
     */
    private var mMediaPlayer: MediaPlayer? = null


    var routesDb: DbHelper? = null

    /**
     * True from start() until the completion listener runs; onStop uses it to decide whether the
     * player still needs stopping.
     */
    var isPlaying = false
    /**
     * Starts true so that stopping before an answer is judged counts as a forfeit; it is cleared
     * once the item has been scored or forfeited, so the forfeit is recorded at most once.
     */
    var forfait = true


    var txtTimeLeft : TextView? = null
    /**
     * Stays null until the clip finishes, which is why every cancel uses a safe call.
     */
    var timer : CountDownTimer? = null
    private var txtQuestion : TextView? = null
    private var btnPlaySound : Button? = null
    private var answer : TextView? = null
    private var btnSendAnswer : Button? = null
    var audioContainer : LinearLayout? = null
    private var start_challenge : Button? = null

    /**
     * Built only on API 26 and up, and kept so the same request can be abandoned later.
     */
    private var focusRequest : AudioFocusRequest? = null
    private val TAG = "AudioFocus"


    /**
     * Each !! here throws if the user, group, route or item cannot be found, so the activity needs
     * a valid active challenge to open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_type4)

        routesDb = DbHelper(this.applicationContext, "SavedRoutes")

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Helper.setPlayTheme(window, this.applicationContext)


        // Missing extras default to 0.
        val routeId = intent.getIntExtra("ROUTEID", 0)
        val challengeItemId = intent.getIntExtra("CHALLENGEITEMID", 0)
        symbolId = intent.getLongExtra("SYMBOLID", 0)

        user = Helper.getUserData(this.applicationContext)
        group = Helper.getActiveChallenge(user!!.id, this.applicationContext)

        route = Helper.getRouteInChallengeGroup(group!!, routeId)
        chItem = Helper.getChallengeItemInRoute(route!!, challengeItemId)

        answer = findViewById(R.id.answer)
        btnSendAnswer = findViewById(R.id.buttonTwoButton3Dialog)
        btnPlaySound = findViewById(R.id.btnPlaySound)
        txtQuestion = findViewById(R.id.textViewQuestion)
        txtTimeLeft = findViewById(R.id.textViewIntroTimeLeft)

        start_challenge = findViewById(R.id.startChallenge)
        audioContainer = findViewById(R.id.audioContainer)

        // For example, timeInSecs 95 gives min 1 and sec 35, shown as "01:35".
        var seconds = chItem!!.timeInSecs

        var min = seconds / 60
        var sec = seconds % 60

        txtTimeLeft?.setText(String.format("%02d", min) + ":" + String.format("%02d", sec))

        // This intro text is replaced by the real question in showQuestion once the clip has
        // played.
        txtQuestion?.setText(getString(R.string.chAudioIntro))
    }



    /**
     * The View parameter is not used. At volume 1 or lower only a message is shown and the button
     * stays enabled, so the user can raise the volume and try again.
     */
    fun playAudio(v : View)
    {
        val volume = Helper.getCurrentVolume(this@ChallengeType4Activity.applicationContext)
        if(volume <=1)
        {
            val txt: String = getString(R.string.chAudioNoVolume)

            Helper.showMessageOneButton(txt, "OK", this@ChallengeType4Activity, true, true)
        }
        else
        {
            playMp3()
        }

    }

    private fun playMp3()
    {

        try
        {
            // If focus is not granted at once, nothing plays and the button stays enabled.
            if (requestAudioFocusForMyApp(this))
            {
                // Disabling the button means the clip can be started only once per attempt, unless
                // it cannot play.
                btnPlaySound?.setEnabled(false)

                // The folder path is joined straight to the file name, so it must already end with
                // a separator.
                var path = Helper.getPathToChallengeGroupFolder(group!!.id, this.applicationContext)
                var audioPath = path + "challenge_item_" + chItem!!.id + ".mp3"

                // The authority must match a FileProvider declared for the app; a file outside its
                // configured paths makes getUriForFile throw, which the catch below handles.
                var audioUri = FileProvider.getUriForFile(this@ChallengeType4Activity.applicationContext, "be.misano.fileprovider", File(audioPath))

                mMediaPlayer = MediaPlayer()

                // API 26 and up use audio attributes; older versions use the stream type.
                if (Build.VERSION.SDK_INT >= 26) {
                    mMediaPlayer!!.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                } else {
                    mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                }


                mMediaPlayer!!.setDataSource(this@ChallengeType4Activity.applicationContext, audioUri!!)
                // A partial wake lock keeps the CPU running during playback, which needs the
                // WAKE_LOCK permission.
                mMediaPlayer!!.setWakeMode(
                    this@ChallengeType4Activity.applicationContext,
                    PowerManager.PARTIAL_WAKE_LOCK
                )


                // The listener releases the player and the focus, hides the audio controls, shows
                // the question and only then starts the countdown. mMediaPlayer still refers to
                // the released player afterwards, but isPlaying is false, so onStop does not touch
                // it again.
                mMediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                    override fun onCompletion(mp: MediaPlayer?) {

                        isPlaying = false

                        mp?.stop()
                        mp?.release()
                        releaseAudioFocusForMyApp(this@ChallengeType4Activity)

                        audioContainer?.setVisibility(View.GONE)

                        showQuestion()

                        // Ticks once per second over the item's full time limit.
                        timer = object : CountDownTimer(chItem!!.timeInSecs * 1000.toLong(), 1000) {

                            override fun onTick(millisUntilFinished: Long) {
                                // Integer division drops the rest, so 65,400 ms shows as 65 s,
                                // which is "01:05".
                                var seconds = millisUntilFinished / 1000

                                var min = seconds / 60
                                var sec = seconds % 60

                                if (txtTimeLeft != null) {
                                    txtTimeLeft?.setText(
                                        String.format("%02d", min) + ":" + String.format(
                                            "%02d",
                                            sec
                                        )
                                    )
                                }
                            }

                            // The dialog callback calls onStop; forfait is still true there, so
                            // the item is forfeited and the activity finishes.
                            override fun onFinish() {
                                val txt: String = getString(R.string.noPointsOutOfTime)

                                Helper.showMessageOneButtonWithCallback(txt, "OK", this@ChallengeType4Activity, false, true) { this@ChallengeType4Activity.onStop() }

                            }
                        }.start()

                        // Set after the countdown starts, so the clip's length is not counted
                        // against the user.
                        startTime = System.currentTimeMillis()

                    }
                })

                // prepare runs synchronously, and isPlaying is set only once playback has started.
                mMediaPlayer!!.prepare()
                mMediaPlayer!!.start()
                isPlaying = true
            }

        }
        catch (e : Exception)
        {
            // A clip that cannot play frees the player and the focus, and the button can be
            // tapped again.
            mMediaPlayer?.release()
            mMediaPlayer = null
            releaseAudioFocusForMyApp(this)
            btnPlaySound?.setEnabled(true)
        }
    }


    /**
     * Returns true only for an immediate grant; a delayed grant counts as false here, so any later
     * grant reaches only the listener, which just logs it.
     */
    private fun requestAudioFocusForMyApp(context: Context): Boolean {
        var result = false

        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttrib = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttrib)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                .build()
            val audioFocusRequest = Any()
            val res = am.requestAudioFocus(focusRequest!!)
            synchronized(audioFocusRequest) {
                result = when (res) {
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED -> false
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> true
                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> false
                    else -> false
                }
            }
        } else {
            // Before API 26, focus is requested with the listener and the music stream.
            val focusResult: Int = am.requestAudioFocus(
                mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
            if (focusResult ==   AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("sound", "Audio focus received")
                result = true
            } else {
                Log.d("sound", "Audio focus NOT received")
            }
        }
        return result
    }

    /**
     * On API 26 and up nothing is abandoned if no request was built; older versions abandon by
     * listener.
     */
    fun releaseAudioFocusForMyApp(context: Context) {
        val am =context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null)
                am.abandonAudioFocusRequest(focusRequest!!)
        } else {
            am.abandonAudioFocus(mOnAudioFocusChangeListener)
        }
    }

    /**
     * Focus changes are only logged; playback is not paused or ducked on loss.
     */
    private val mOnAudioFocusChangeListener = object: AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> Log.i(TAG, "AUDIOFOCUS_GAIN")
                AudioManager.AUDIOFOCUS_LOSS -> Log.e(TAG, "AUDIOFOCUS_LOSS")
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> Log.e(
                    TAG,
                    "AUDIOFOCUS_LOSS_TRANSIENT"
                )
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Log.e(
                    TAG,
                    "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
                )
            }
        }
    }



    /**
     * Uses the questionNl text with the "(landscape)" marker removed, then reveals the answer
     * field and the send button.
     */
    fun showQuestion()
    {
        var questionTxt = chItem?.questionNl
        questionTxt = questionTxt?.replace("(landscape)", "")
        txtQuestion?.setText(questionTxt)

        answer?.setVisibility(View.VISIBLE)
        btnSendAnswer?.setVisibility(View.VISIBLE)

    }


    fun sendAnswer(v : View)
    {
        // All spaces are removed from the input before either kind of check.
        var ans = answer!!.text.toString().replace(" ", "")
        val lowercaseAnswer = ans.lowercase()


        // An answer stored as "value(+tolerance)" is treated as numeric. For example, "50(+5)"
        // becomes "50+5", then rightNumber 50 and tolerance 5.
        if(chItem!!.answer1.contains("(+"))
        {
            // A stored answer without a number on each side of the plus makes the toInt calls
            // below throw.
            var ranges = chItem!!.answer1.replace("(", "").replace(")", "")

            val rangeParts = ranges.split("+")

            val rightNumber = rangeParts[0].toInt()
            val tolerance = rangeParts[1].toInt()

            // The number is parsed from the space-stripped text, so " 12 " counts as 12.
            var userNumber = ans.toIntOrNull()

            // Nothing is recorded for a non-numeric answer and the countdown keeps running, so the
            // user can correct it.
            if(userNumber == null)
            {
                val txt: String = getString(R.string.answerNotNumeric)
                Helper.showMessageOneButtonWithCallback(txt, "OK", this@ChallengeType4Activity, false, true) { null }
            }
            else
            {
                val answerGiven = userNumber

                val txt: String = getString(R.string.chDefAnswer)
                val confirmMessage = String.format(txt, lowercaseAnswer)

                // Only a "button1" result judges the answer; any other result leaves everything
                // unchanged while the timer runs.
                Helper.showMessageTwoButtons(confirmMessage, getString(R.string.rtpJa), getString(R.string.rtpNee), this@ChallengeType4Activity, false, true) {

                    if(it == "button1")
                    {
                        // Get distance between answer and given answer

                        var greater = 0
                        var lesser = 0

                        if(rightNumber > answerGiven)
                        {
                            greater = rightNumber
                            lesser = answerGiven
                        }
                        else
                        {
                            greater = answerGiven
                            lesser = rightNumber
                        }
                        // diff is the absolute distance. With rightNumber 50, tolerance 5 and answerGiven
                        // 47, diff is 3 and the answer is accepted.
                        var diff = greater - lesser

                        if (diff <= tolerance)
                        {
                            //Goed antwoord
                            stopTime = System.currentTimeMillis()

                            // The difference is cut to Int before dividing into seconds. With
                            // timeInSecs 60 and 20 seconds used, pointsScored is 60 - 20 + 1 = 41.
                            val timeToComplete = ((stopTime - startTime)).toInt() / 1000
                            var pointsScored = chItem!!.timeInSecs - timeToComplete + 1


                            this.chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
                            this.chItem!!.completed = 1
                            this.chItem!!.pointsScored = pointsScored
                            this.chItem!!.secsToComplete = timeToComplete

                            // The database is opened and closed around each save.
                            routesDb?.openOrCreateDb()
                            routesDb!!.updateChallengeGroup(group!!, group!!.id, Helper.getUserData(this.applicationContext)!!.id)
                            routesDb?.close()

                            // Runs after the save, using the same group and user.
                            Helper.setNewActivatedChallenge(this.group!!.id, Helper.getUserData(this.applicationContext)!!.id, applicationContext)

                            forfait = false


                        }
                        else // wrong answer
                        {
                            // forfaitChallenge saves zero points; clearing forfait stops onStop
                            // from forfeiting a second time.
                            forfaitChallenge()

                            forfait = false
                        }

                        // Cancelled before the dialog so onFinish cannot also show the out-of-time
                        // message.
                        timer?.cancel()

                        // The dialog shows pointsScored, which is 0 after a wrong answer; its
                        // callback ends the activity through onStop.
                        Helper.showConfirmChallengeDialog(chItem!!.pointsScored, group!!, this.applicationContext, this@ChallengeType4Activity, false) { this@ChallengeType4Activity.onStop() }

                    }
                }
            }
        }
        else
        {
            // Input made only of spaces counts as empty here.
            if(lowercaseAnswer == "")
            {
                val txt: String = getString(R.string.chNoAnswerGiven)
                Helper.showMessageOneButtonWithCallback(txt, "OK", this@ChallengeType4Activity, false, true) { null }
            }
            else
            {
                val txt: String = getString(R.string.chDefAnswer)
                // This branch shows the text as typed, with spaces, while the numeric branch shows
                // the lowercased text without spaces.
                val confirmMessage = String.format(txt, answer!!.getText().toString())

                Helper.showMessageTwoButtons(confirmMessage, getString(R.string.rtpJa), getString(R.string.rtpNee), this@ChallengeType4Activity, false, true) {

                    if(it == "button1")
                    {

                        // Both sides lose their spaces and are lowercased, so "New York" matches a
                        // stored "newyork".
                        if(lowercaseAnswer.equals( chItem!!.answer1.replace(" ", "").lowercase()))
                        {
                            //Goed antwoord
                            stopTime = System.currentTimeMillis()

                            val timeToComplete = ((stopTime - startTime)).toInt() / 1000
                            var pointsScored = chItem!!.timeInSecs - timeToComplete + 1

                            this.chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
                            this.chItem!!.completed = 1
                            this.chItem!!.pointsScored = pointsScored
                            this.chItem!!.secsToComplete = timeToComplete

                            routesDb?.openOrCreateDb()
                            routesDb!!.updateChallengeGroup(group!!, group!!.id, Helper.getUserData(this.applicationContext)!!.id)
                            routesDb?.close()

                            Helper.setNewActivatedChallenge(this.group!!.id, Helper.getUserData(this.applicationContext)!!.id, applicationContext)

                            forfait = false


                        }
                        else // wrong answer
                        {
                            forfaitChallenge()

                            forfait = false
                        }

                        timer?.cancel()

                        Helper.showConfirmChallengeDialog(chItem!!.pointsScored, group!!, this.applicationContext, this@ChallengeType4Activity, false) { this@ChallengeType4Activity.onStop() }


                    }
                }
            }
        }
    }


    /**
     * Marks the item as completed with zero points and zero seconds, saves the group and moves to
     * the next activated challenge. It is called for wrong answers and from onStop while forfait
     * is still true.
     */
    fun forfaitChallenge()
    {
        this.chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
        this.chItem!!.completed = 1
        this.chItem!!.pointsScored = 0
        this.chItem!!.secsToComplete = 0

        routesDb?.openOrCreateDb()
        routesDb!!.updateChallengeGroup(this.group!!, this.group!!.id, Helper.getUserData(this.applicationContext)!!.id)
        routesDb?.close()

        Helper.setNewActivatedChallenge(this.group!!.id, Helper.getUserData(this.applicationContext)!!.id, applicationContext)

    }

    /**
     * Called by the system and also directly from dialog callbacks, so super.onStop can run
     * outside the normal lifecycle. Each path forfeits an unanswered item, sets the result, frees
     * the player, cancels the timer and finishes.
     */
    override fun onStop() {

        super.onStop()

        if(forfait)
        {
            forfaitChallenge()
            forfait = false
        }

        val returnIntent = Intent()
        // The result is RESULT_OK in every case, forfeits included, and carries the item id and
        // symbol id.
        returnIntent.putExtra("challengeId", this.chItem!!.id)
        returnIntent.putExtra("symbolId", this.symbolId)
        setResult(Activity.RESULT_OK, returnIntent)

        // After a clip has completed the player is already released, so it is stopped only while
        // still playing.
        if(isPlaying)
        {
            mMediaPlayer?.stop()
            mMediaPlayer?.release()

            releaseAudioFocusForMyApp(this)
        }

        mMediaPlayer = null

        timer?.cancel()

        // Finishing here means that any stop, such as leaving for another app, ends the attempt.
        this.finish()
    }

    override fun onDestroy() {

        super.onDestroy()

    }

    /**
     * Back presses are ignored, so the screen closes only through an answer, a timeout or the
     * activity being stopped.
     */
    override fun onBackPressed() {
        // nothing
    }


}
