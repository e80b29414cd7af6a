/*
 * Plays a challenge item's stored mp4 full screen. When playback ends, it either returns RESULT_OK
 * to the caller or hands over to a follow-up challenge activity. onCreate reads the route, item
 * and symbol ids from the intent, resolves the item through the Helper lookups, points the
 * VideoView at the file through FileProvider, and shows a start dialog after a delay. Playback
 * begins only in startVideo, and only when audio focus is granted. The videoStarted flag links
 * startVideo to onStart and onStop: before playback the preview frame is kept, and after it a stop
 * ends the activity.
 */
package be.misano

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeItem
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.Helper.Companion.getActiveChallenge
import be.misano.infrastructure.Helper.Companion.getChallengeItemInRoute
import be.misano.infrastructure.Helper.Companion.getPathToChallengeGroupFolder
import be.misano.infrastructure.Helper.Companion.getRouteInChallengeGroup
import be.misano.infrastructure.Helper.Companion.getUserData
import be.misano.infrastructure.MobileUser

import java.io.File

class ChallengeVideoActivity : AppCompatActivity() {

    private var group: ChallengeGroup? = null
    private var routesDb: DbHelper? = null
    private var route: Challenge? = null
    private var chItem: ChallengeItem? = null
    private var video: VideoView? = null
    private var mediaController: MediaController? = null
    private var user: MobileUser? = null
    private var startVideoDialog: LinearLayout? = null
    private var messageStartVideo: TextView? = null
    /**
     * Set only after startVideo has won audio focus and started playback; onStart and onStop
     * branch on it.
     */
    private var videoStarted: Boolean = false
    /**
     * Read in onCreate and only passed on to the follow-up challenge activity.
     */
    private var symbolId: Long = 0
    private var videoContainer: RelativeLayout? = null
    /**
     * Built on API 26 and later in requestAudioFocusForMyApp and kept so releaseAudioFocusForMyApp
     * can abandon the same request; it stays null on older APIs or before the first request.
     */
    private var focusRequest: AudioFocusRequest? = null

    private val TAG = "AudioFocus"
    /**
     * Only logs focus changes; it never pauses, resumes or ducks the VideoView.
     */
    private val mOnAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN ->
                Log.i(TAG, "AUDIOFOCUS_GAIN")
            AudioManager.AUDIOFOCUS_LOSS ->
                Log.e(TAG, "AUDIOFOCUS_LOSS")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
        }
    }

    /**
     * Returns true only when focus is granted at once. A failed request, or a delayed grant
     * (allowed by setAcceptsDelayedFocusGain), returns false, so startVideo then does nothing.
     */
    private fun requestAudioFocusForMyApp(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Request audio focus for playback
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // AUDIOFOCUS_GAIN_TRANSIENT asks other players to give way for a short time rather
            // than lose focus for good.
            focusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).run {
                    setAudioAttributes(AudioAttributes.Builder().run {
                        setUsage(AudioAttributes.USAGE_MEDIA)
                        setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        build()
                    })
                    setAcceptsDelayedFocusGain(true)
                    setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                    build()
                }

            val res = audioManager.requestAudioFocus(focusRequest!!)
            synchronized(Any()) {
                when (res) {
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED -> false
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> true
                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> false
                    else -> false
                }
            }
        } else {
            // use the deprecated method to request audio focus
            val result =
                audioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("sound", "Audio focus received")
                true
            } else {
                Log.d("sound", "Audio focus NOT received")
                false
            }
        }
    }


    /**
     * Abandons focus the way it was requested: the stored request on API 26 and later, the
     * listener on older APIs. On newer APIs it does nothing if no request was ever built.
     */
    private fun releaseAudioFocusForMyApp(context: Context): Unit {
        val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest!!)
        } else {
            audioManager.abandonAudioFocus(mOnAudioFocusChangeListener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_video)
        messageStartVideo = findViewById<TextView>(R.id.messageTwoButtonDialog)
        startVideoDialog = findViewById<LinearLayout>(R.id.startVideoDialog)
        Helper.setPlayTheme(this.window, applicationContext)
        routesDb = DbHelper(applicationContext, "SavedRoutes")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Missing extras default to 0. The item lookup result is asserted non-null, so an id with
        // no match throws a NullPointerException.
        val routeId = intent.getIntExtra("ROUTEID", 0)
        val itemId = intent.getIntExtra("CHALLENGEITEMID", 0)
        symbolId = intent.getLongExtra("SYMBOLID", 0)
        this.user = getUserData(applicationContext)
        // user and group are asserted non-null, so this screen needs a stored user with an active
        // challenge group.
        group = getActiveChallenge(user!!.id, applicationContext)
        route = getRouteInChallengeGroup(group!!, routeId)
        chItem = getChallengeItemInRoute(route!!, itemId)!!

        // Any item whose questionNl text contains "(landscape)" forces landscape orientation; all
        // others keep the default.
        if (chItem!!.questionNl.contains("(landscape)"))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        videoContainer = findViewById(R.id.videoContainer);
        video = findViewById<VideoView>(R.id.videoChallenge)
        mediaController = MediaController(this)

        //enter immersive "fullscreen" theme
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        var url: Uri
        var videoMessage = ""

        // The path is the group folder plus challenge_item_<id>.mp4, so item 12 gives
        // challenge_item_12.mp4. The authority must match a FileProvider declared by the app, or
        // getUriForFile throws.
        url = FileProvider.getUriForFile(applicationContext, "be.misano.fileprovider",  File(getPathToChallengeGroupFolder(group!!.id, applicationContext) + "challenge_item_" + chItem!!.id + ".mp4"))

        video?.setVideoURI(url)
        // Returning false leaves the error to VideoView: it shows its error dialog, whose button
        // runs the completion callback below.
        video?.setOnErrorListener { _, _, _ ->
            false
        }
        // Seeking to 1 ms before playback gives the view a frame to show behind the start dialog.
        video?.seekTo(1)
        // completed == 1 means the item is already done, and the video's end just returns
        // RESULT_OK. Otherwise the video is an intro leading to the challenge itself.
        if (chItem!!.completed == 1) {
            videoMessage = getString(R.string.chVideoIntro1)
            video?.setOnCompletionListener {
                releaseAudioFocusForMyApp(this@ChallengeVideoActivity)
                val returnIntent = Intent()
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        } else {
            videoMessage = getString(R.string.chVideoIntro)
            video?.setOnCompletionListener {
                releaseAudioFocusForMyApp(this@ChallengeVideoActivity)
                // Type 3 goes to ChallengeType1Activity and type 8 to ChallengeType2Activity.
                // FLAG_ACTIVITY_FORWARD_RESULT passes the result request on, so the new activity's
                // result reaches whoever started this one. For any other typeId nothing happens
                // and this activity stays open.
                if (chItem != null && chItem!!.typeId == 3) {
                    val intent = Intent(this, ChallengeType1Activity::class.java)
                    intent.putExtra("ROUTEID", route!!.id)
                    intent.putExtra("CHALLENGEITEMID", itemId)
                    intent.putExtra("SYMBOLID", symbolId)
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    startActivity(intent)
                    finish()
                } else if (chItem != null && chItem!!.typeId == 8) {
                    val intent = Intent(this, ChallengeType2Activity::class.java)
                    intent.putExtra("ROUTEID", route!!.id)
                    intent.putExtra("CHALLENGEITEMID", itemId)
                    intent.putExtra("SYMBOLID", symbolId)
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    startActivity(intent)
                    finish()
                }
            }
        }
        messageStartVideo?.text = videoMessage

        //start dialog
        Handler().postDelayed({
            // Shown 1500 ms after onCreate, so the dialog with the start button appears over the
            // preview frame.
            startVideoDialog?.visibility = LinearLayout.VISIBLE
        }, 1500)
    }

    /**
     * If focus is refused, the dialog stays and nothing plays, so the user can tap again.
     * seekTo(0) moves back from the 1 ms preview position.
     */
    fun startVideo(v: View){
        //double check that we've got the focus already
        if (requestAudioFocusForMyApp(this@ChallengeVideoActivity)) {
            startVideoDialog?.visibility = LinearLayout.GONE
            video?.seekTo(0)
            video?.start()
            videoStarted = true
        }
    }

    /**
     * Leaves without playing and reports RESULT_OK, the same result an already-completed item's
     * video gives at its end.
     */
    fun closeVideo(v: View){
        val returnIntent = Intent()
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Before playback, coming back to the screen seeks to 1 ms again so the preview frame
        // shows.
        if (!videoStarted) {
            video?.seekTo(1)
        }
    }

    override fun onStop() {
        super.onStop()
        // Once playback has begun, leaving the screen stops the video, gives up focus and closes
        // the activity, so a started video is never resumed. Before that, the activity and its
        // dialog remain.
        if (videoStarted) {
            video?.stopPlayback()
            releaseAudioFocusForMyApp(this)
            finish()
        }
    }
}
