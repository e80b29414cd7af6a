/*
 * Runs one timed audio challenge: the player first hears a clip, then picks one of up to four
 * answers, and the result is saved and returned to the caller. onCreate loads the user, the active
 * group, the route and the item. Playing the clip needs audio focus, and the clip's completion
 * reveals the question and starts the countdown. Confirming an answer, the timeout or the screen
 * stopping all end in onStop, which records the result and finishes. The forfait flag is shared by
 * these paths so that the item is scored only once.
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
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider

import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeItem
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser

import java.io.File

/**
 * The activity finishes on every onStop, so the challenge cannot be resumed after leaving the
 * screen.
 */
class ChallengeType9Activity : AppCompatActivity() {
    private var btnPlaySound: Button? = null
    private var option1: TextView? = null
    private var option2: TextView? = null
    private var option3: TextView? = null
    private var option4: TextView? = null
    var audioContainer: LinearLayout? = null
    private var user: MobileUser? = null
    private var symbolId: Long = 0
    private var checkBox1: CheckBox? = null
    private var checkBox2: CheckBox? = null
    private var checkBox3: CheckBox? = null
    private var checkBox4: CheckBox? = null
    private var txtQuestion: TextView? = null
    private var container1: CardView? = null
    private var container2: CardView? = null
    private var container3: CardView? = null
    private var container4: CardView? = null
    private var start_challenge: Button? = null
    private var route: Challenge? = null
    var chItem: ChallengeItem? = null
    var group: ChallengeGroup? = null
    var txtTimeLeft: TextView? = null
    var timer: CountDownTimer? = null
    /**
     * Set only when the clip finishes, so the time spent listening does not count against the
     * player.
     */
    var startTime: Long = 0
    var stopTime: Long = 0
    var routesDb: DbHelper? = null
    /**
     * Cleared once an answer has been scored, so onStop does not score the item a second time.
     */
    var forfait = true
    /**
     * Stays empty until showQuestion finds an answer marked with "(x)".
     */
    var rightAnswer = ""
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Tells onStop whether the player still has to be stopped and whether audio focus has to be
     * given back.
     */
    var isPlaying = false
    /**
     * Kept so that releaseAudioFocusForMyApp can abandon the same request on API 26 and later.
     */
    private var focusRequest: AudioFocusRequest? = null
    private val TAG = "AudioFocus"
    /**
     * Only logs focus changes. Playback keeps running after a loss, because nothing here pauses
     * the player.
     */
    private val mOnAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN ->
                    Log.i(TAG, "AUDIOFOCUS_GAIN")
                AudioManager.AUDIOFOCUS_LOSS -> {
                    Log.e(TAG, "AUDIOFOCUS_LOSS")
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT")
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                }
            }
        }

    /**
     * The lookups form a chain, and each one passes the previous result through !!. A missing
     * user, group, route or item therefore throws here. Missing extras fall back to 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_type9)


        routesDb = DbHelper(applicationContext, "SavedRoutes")

        // The screen turning off would stop the activity and forfeit the challenge, so the screen
        // is kept on while this window shows.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Helper.setPlayTheme(window, applicationContext)

        //Routenummer overnemen
        val routeId = intent.getIntExtra("ROUTEID", 0)
        val chItemId = intent.getIntExtra("CHALLENGEITEMID", 0)
        symbolId = intent.getLongExtra("SYMBOLID", 0)

        //Gebruiker inlezen
        user = Helper.getUserData(applicationContext)
        //Inlezen van challenge die actief is voor de gebruiker
        group = Helper.getActiveChallenge(user!!.id, applicationContext)
        //Einlezen van Route
        route = Helper.getRouteInChallengeGroup(group!!, routeId)
        chItem = Helper.getChallengeItemInRoute(route!!, chItemId)
        txtQuestion = findViewById(R.id.textViewQuestion)
        txtTimeLeft = findViewById(R.id.textViewIntroTimeLeft)
        btnPlaySound = findViewById(R.id.btnPlaySound)
        start_challenge = findViewById(R.id.startChallenge)
        audioContainer = findViewById(R.id.audioContainer)
        // The full allowance is shown before playback. For example, 90 seconds gives minutes 1 and
        // seconds 30, shown as "01:30".
        val totalTime = chItem!!.timeInSecs
        val minutes = totalTime / 60
        val seconds = totalTime % 60
        txtTimeLeft?.text = String.format("%02d", minutes) + ":" + String.format("%02d", seconds)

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
        // Only the intro text is set here. The answers appear after the clip finishes, in
        // showQuestion.
        txtQuestion?.text = getString(R.string.chAudioIntro)


    }

    /**
     * A volume reading of 1 or less shows a warning instead of playing, so the player cannot miss
     * the clip through muted audio.
     */
    fun playAudio(v: View?) {
        val currentMediaVolume = Helper.getCurrentVolume(applicationContext)
        if(currentMediaVolume <= 1) {
            Helper.showMessageOneButton(getString(R.string.chAudioNoVolume), "OK", this, true, true)
        } else {
            playMp3()
        }

    }

    private fun playMp3() {
        try {
            // If focus is not granted, including a delayed grant, nothing plays and the button
            // stays enabled for another try.
            if(requestAudioFocusForMyApp(this) == true) {
                // Disabled before playback so the clip cannot be started twice. It is re-enabled
                // only when the clip cannot play, and the audio container is hidden once playback
                // completes.
                btnPlaySound?.isEnabled = false
                // The folder path is joined to the name without a separator, so it has to end with
                // one. Item 42 resolves to that folder plus "challenge_item_42.mp3".
                val soundpath = Helper.getPathToChallengeGroupFolder(group!!.id, applicationContext) + "challenge_item_" + chItem!!.id + ".mp3"
                // The authority string must match the FileProvider declared for the app, otherwise
                // getUriForFile throws into the catch below.
                val audioUri = FileProvider.getUriForFile(applicationContext, "be.misano.fileprovider", File(soundpath))
                mMediaPlayer = MediaPlayer()
                // API 26 and later take audio attributes, and older versions take the legacy
                // stream type. Both describe music playback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mMediaPlayer!!.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                } else {
                    mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mMediaPlayer!!.setDataSource(applicationContext, audioUri)
                mMediaPlayer!!.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                // Set before prepare and start so the handler is in place for the end of the clip.
                // It moves the screen from listening to answering.
                mMediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {

                    override fun onCompletion(mediaPlayer: MediaPlayer) {
                        isPlaying = false
                        mediaPlayer.stop()
                        // This player is released here, but mMediaPlayer still refers to it.
                        // isPlaying is false at this point, so onStop does not stop it a second
                        // time.
                        mediaPlayer.release()
                        releaseAudioFocusForMyApp(this@ChallengeType9Activity)
                        audioContainer?.visibility = View.GONE
                        showQuestion()
                        // Counts down the item's full allowance with one tick per second. A limit
                        // of 60 seconds gives 60,000 ms.
                        timer = object : CountDownTimer((chItem!!.timeInSecs * 1000).toLong(), 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                // 59,999 ms remaining shows as "00:59".
                                val time_total = millisUntilFinished / 1000
                                val minutes = time_total / 60
                                val seconds = time_total % 60
                                txtTimeLeft?.text =
                                    String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
                            }

                            // forfait is still true when time runs out, so the onStop called from
                            // the dialog records 0 points.
                            override fun onFinish() {
                                Helper.showMessageOneButtonWithCallback(
                                    getString(R.string.noPointsOutOfTime),
                                    "OK",
                                    this@ChallengeType9Activity,
                                    false,
                                    true,
                                ) {
                                    onStop()
                                }
                            }
                        };
                        timer?.start()
                        // Taken after the timer starts. sendAnswer measures the answer time from
                        // this value.
                        startTime = System.currentTimeMillis()
                    }
                })
                // prepare() loads the file synchronously on this thread, and any failure lands in
                // the catch.
                mMediaPlayer!!.prepare()
                mMediaPlayer!!.start()
                isPlaying = true
            }
        } catch (e: Exception) {
            // A clip that cannot play frees the player and the focus, and the button can be
            // tapped again.
            mMediaPlayer?.release()
            mMediaPlayer = null
            releaseAudioFocusForMyApp(this)
            btnPlaySound?.isEnabled = true
        }
    }

    /**
     * Requests transient focus. On API 26 and later, only AUDIOFOCUS_REQUEST_GRANTED gives true,
     * and a failed, delayed or unknown result gives false. Older versions use the listener-based
     * call and log the outcome.
     */
    private fun requestAudioFocusForMyApp(context: Context): Boolean {
        val myAudioManager = context.getSystemService(AUDIO_SERVICE) as AudioManager
        // Request audio focus for playback
        val result: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // The request accepts a delayed gain. A gain that arrives later reaches only the
            // logging listener, so playback does not start then.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                .build()
            val myAudioLock = Any()
            // Request audio focus for playback
            result = myAudioManager.requestAudioFocus(focusRequest!!)
            synchronized(myAudioLock) {
                when (result) {
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                        return false
                    }
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                        return true
                    }
                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                        return false
                    }
                }
            }
            // Reached only for a result code other than the three handled above.
            return false
        } else {
            // Request audio focus for playback
            result = myAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            return if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("sound", "Audio focus received")
                true
            } else {
                Log.d("sound", "Audio focus NOT received")
                false
            }
        }
    }

    /**
     * Called on completion, on a playback error and from onStop. On API 26 and later it does
     * nothing if no request was ever built.
     */
    fun releaseAudioFocusForMyApp(context: Context) {
        val myAudioManager = context.getSystemService(AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null)
                myAudioManager.abandonAudioFocusRequest(focusRequest!!)
        } else {
            myAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener)
        }
    }

    /**
     * An answer containing "(x)" is the correct one. The marker is removed before display and
     * before the answer is stored in rightAnswer. For example, "Paris(x)" shows as "Paris", and
     * rightAnswer becomes "Paris". If several answers are marked, the last marked answer sets
     * rightAnswer.
     */
    fun showQuestion() {
        // The "(landscape)" marker is removed from the question before it is shown.
        txtQuestion?.text = chItem?.questionNl?.replace("(landscape)", "")
        if (chItem?.answer1 != null) {
            // Only the cards whose answer is non-null are made visible here.
            container1?.visibility = View.VISIBLE
            option1?.text = chItem?.answer1!!.replace("(x)", "")
            if(chItem?.answer1!!.contains("(x)")) {
                rightAnswer = chItem?.answer1!!.replace("(x)", "")
            }
        }
        if (chItem?.answer2 != null) {
            container2?.visibility = View.VISIBLE
            option2?.text = chItem?.answer2!!.replace("(x)", "")
            if(chItem?.answer2!!.contains("(x)")) {
                rightAnswer = chItem?.answer2!!.replace("(x)", "")
            }
        }
        if (chItem?.answer3 != null) {
            container3?.visibility = View.VISIBLE
            option3?.text = chItem?.answer3!!.replace("(x)", "")
            if(chItem?.answer3!!.contains("(x)")) {
                rightAnswer = chItem?.answer3!!.replace("(x)", "")
            }
        }
        if (chItem?.answer4 != null) {
            container4?.visibility = View.VISIBLE
            option4?.text = chItem?.answer4!!.replace("(x)", "")
            if(chItem?.answer4!!.contains("(x)")) {
                rightAnswer = chItem?.answer4!!.replace("(x)", "")
            }
        }
    }

    /**
     * Marks the item as completed with 0 points and 0 seconds. It then writes the group to the
     * SavedRoutes database and calls Helper.setNewActivatedChallenge for this group and user.
     */
    fun forfaitChallenge() {
        chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
        chItem!!.completed = 1
        chItem!!.pointsScored = 0
        chItem!!.secsToComplete = 0
        //Saving progress locally
        routesDb!!.openOrCreateDb()
        routesDb!!.updateChallengeGroup(group!!, group!!.id, Helper.getUserData(applicationContext)?.id!!)
        routesDb!!.close()
        Helper.setNewActivatedChallenge(group!!.id, Helper.getUserData(applicationContext)!!.id, applicationContext)
    }

    /**
     * check1 to check4 make the checkboxes act as one choice. Each unticks the other boxes whose
     * answers exist, ticks its own box and sends its answer with the marker removed.
     */
    fun check1(v: View?) {
        if (chItem?.answer2 != null) {
            checkBox2?.isChecked = false
        }
        if (chItem?.answer3 != null) {
            checkBox3?.isChecked = false
        }
        if (chItem?.answer4 != null) {
            checkBox4?.isChecked = false
        }
        checkBox1?.isChecked = true
        sendAnswer(chItem?.answer1!!.replace("(x)", ""))
    }
    fun check2(v: View?) {
        if (chItem?.answer1 != null) {
            checkBox1?.isChecked = false
        }
        if (chItem?.answer3 != null) {
            checkBox3?.isChecked = false
        }
        if (chItem?.answer4 != null) {
            checkBox4?.isChecked = false
        }
        checkBox2?.isChecked = true
        sendAnswer(chItem?.answer2!!.replace("(x)", ""))
    }

    fun check3(v: View?) {
        if (chItem?.answer2 != null) {
            checkBox2?.isChecked = false
        }
        if (chItem?.answer1 != null) {
            checkBox1?.isChecked = false
        }
        if (chItem?.answer4 != null) {
            checkBox4?.isChecked = false
        }
        checkBox3?.isChecked = true
        sendAnswer(chItem?.answer3!!.replace("(x)", ""))
    }

    fun check4(v: View?) {
        if (chItem?.answer2 != null) {
            checkBox2?.isChecked = false
        }
        if (chItem?.answer3 != null) {
            checkBox3?.isChecked = false
        }
        if (chItem?.answer1 != null) {
            checkBox1?.isChecked = false
        }
        checkBox4?.isChecked = true
        sendAnswer(chItem?.answer4!!.replace("(x)", ""))
    }

    /**
     * An empty answer only shows a notice. An answer written as just "(x)" also ends up empty
     * after the marker is removed. Any other answer asks for confirmation, and nothing is scored
     * until the player confirms.
     */
    fun sendAnswer(userAnswer: String) {
        if(userAnswer == "") {
            Helper.showMessageOneButtonWithCallback(
                getString(R.string.chNoAnswerGiven),
                "OK",
                this@ChallengeType9Activity,
                false,
                true,
            ) {

            }
        } else {
            Helper.showMessageTwoButtons(String.format(getString(R.string.chDefAnswer), userAnswer),
                getString(R.string.rtpJa),
                getString(R.string.rtpNee),
                this@ChallengeType9Activity,
                false,
                true) {
                // Only "button1" is handled. Any other choice leaves the countdown running, and
                // the player can pick again.
                when (it) {
                    "button1" -> {
                        if (userAnswer == rightAnswer) {
                            stopTime = System.currentTimeMillis()
                            // The difference is truncated to whole seconds. For example, 12,800 ms
                            // gives 12.
                            val timeTakenInSeconds = (stopTime - startTime).toInt() / 1000
                            // The score is the seconds left plus one. With a 60-second limit and
                            // 12 seconds taken, the player scores 60 - 12 + 1 = 49.
                            val pointsScored = (chItem!!.timeInSecs - timeTakenInSeconds) + 1
                            chItem!!.challengeCompletedTimeStamp = System.currentTimeMillis()
                            chItem!!.completed = 1
                            chItem!!.pointsScored = pointsScored
                            chItem!!.secsToComplete = timeTakenInSeconds

                            //Saving progress locally
                            routesDb!!.openOrCreateDb()
                            routesDb!!.updateChallengeGroup(
                                group!!,
                                group!!.id,
                                Helper.getUserData(applicationContext)?.id!!
                            )
                            routesDb!!.close()

                            Helper.setNewActivatedChallenge(
                                group!!.id,
                                Helper.getUserData(applicationContext)!!.id,
                                applicationContext
                            )
                            // Cleared after saving, so the onStop that follows does not overwrite
                            // the score with a forfeit.
                            forfait = false
                        } else {
                            // A wrong answer is saved the same way as a forfeit, with 0 points.
                            forfaitChallenge()
                            forfait = false
                        }
                        // The timer is cancelled before the result dialog, so onFinish cannot show
                        // the timeout message on top of it.
                        timer?.cancel()
                        // Shows the points saved on the item, which is 0 for a wrong answer. The
                        // dialog's callback calls onStop to return the result.
                        Helper.showConfirmChallengeDialog(
                            chItem!!.pointsScored,
                            group!!,
                            applicationContext,
                            this@ChallengeType9Activity,
                            false
                        ) {
                            onStop()
                        }
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // forfait stays true until an answer is confirmed, so leaving the screen any other way
        // (timeout, app to background, screen off) records the challenge as completed with 0
        // points, once: the system's own onStop after finish() finds it cleared.
        if(forfait) {
            forfaitChallenge()
            forfait = false
        }
        // The result always carries the item id and the symbol id from the starting intent,
        // whatever the outcome.
        val returnIntent = Intent()
        returnIntent.putExtra("challengeId", chItem!!.id)
        returnIntent.putExtra("symbolId", symbolId)
        setResult(Activity.RESULT_OK, returnIntent)

        // The player is stopped only while the clip is still playing, because the completion
        // handler has already released it otherwise.
        if(isPlaying) {
            mMediaPlayer?.stop()
            mMediaPlayer?.release()
            releaseAudioFocusForMyApp(this)
        }
        mMediaPlayer = null
        timer?.cancel()

        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The empty body ignores the back button. The screen can then be left only through an answer,
     * the timeout or the activity being stopped.
     */
    override fun onBackPressed() {}
}
