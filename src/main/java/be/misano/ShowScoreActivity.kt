/*
 * Builds the result screen for a completed challenge route: it loads the last calculated score,
 * the user, that user's active challenge group and the route named by the "ROUTEID" extra, then
 * fills texts, a rank badge, a background image and a confetti burst. All work happens in onCreate
 * in a fixed order: the group lookup needs the user's id, and the route lookup needs the group.
 * Texts first set from string templates may then be replaced by the route's data1 and data2.
 * closeResult only finishes the activity.
 */
package be.misano

import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeLastCalculatedScore
import be.misano.infrastructure.Helper
import be.misano.infrastructure.Helper.Companion.fromHtml
import be.misano.infrastructure.Helper.Companion.getActiveChallenge
import be.misano.infrastructure.Helper.Companion.getIconChallengeStatus1
import be.misano.infrastructure.Helper.Companion.getLastCalculatedScore
import be.misano.infrastructure.Helper.Companion.getPathToChallengeGroupFolder
import be.misano.infrastructure.Helper.Companion.getRouteInChallengeGroup
import be.misano.infrastructure.Helper.Companion.getUserData
import be.misano.infrastructure.MobileUser

import com.squareup.picasso.Picasso

import java.io.File

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

class ShowScoreActivity : AppCompatActivity() {
    private var score: ChallengeLastCalculatedScore? = null
    private var user: MobileUser? = null
    private var group: ChallengeGroup? = null
    private var route: Challenge? = null

    private var txtTitle: TextView? = null
    private var txt1: TextView? = null
    private var txt2: TextView? = null
    private var txtPoints: TextView? = null
    private var imgRank: ImageView? = null
    private var rankingInImage: TextView? = null

    private var iconTop: ImageView? = null

    private var backgroundImage: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_score)
        Helper.setPlayTheme(window, applicationContext)
        backgroundImage = findViewById(R.id.backgroundImage)
        score = getLastCalculatedScore(applicationContext)
        // Defaults to 0 when the extra is absent; that 0 then goes to the route lookup.
        val routeId = intent.getIntExtra("ROUTEID", 0)
        user = getUserData(applicationContext)
        group = getActiveChallenge(user!!.id, applicationContext)
        route = getRouteInChallengeGroup(group!!, routeId)
        txtTitle = findViewById(R.id.textScore0)
        txt1 = findViewById(R.id.textScore1)
        txt2 = findViewById(R.id.textScore3)
        txtPoints = findViewById(R.id.textScore2)
        imgRank = findViewById(R.id.imgChallenge2)
        rankingInImage = findViewById(R.id.rankingInImage)
        iconTop =  findViewById(R.id.messageChConfirmImage)

        // Each view is null-checked, so a layout without one of these ids simply leaves that part
        // blank.
        if (iconTop != null) {
            iconTop!!.setImageBitmap(
                getIconChallengeStatus1(
                    group!!.customIcons, group!!.id, applicationContext))
        }


        if (txt1 != null) {
            var str = getString(R.string.chScoreText1)
            str = String.format(str, route?.nameNl)
            txt1!!.text = str
        }

        if (txt2 != null) {
            var str = getString(R.string.chScoreText2)
            str = String.format(str, route?.nameNl)
            txt2!!.text = str
        }

        // The nullable toString() is used here, so a missing score shows the text "null" instead
        // of throwing.
        if (txtPoints != null) txtPoints!!.text = score?.calculatedScore.toString()


        // A route's data2 replaces the layout's title text unless it is the literal "none".
        if (route?.data2 != "none") {
            if (txtTitle != null) txtTitle!!.text = route!!.data2!!
        }

        // data1 is put before the chScoreText1 sentence with two HTML line breaks and rendered
        // through fromHtml, replacing the plain text set on txt1 above; e.g. data1 "Great job"
        // gives "Great job<br><br>" followed by the formatted sentence.
        if (route?.data1 != "none") {
            var str = route!!.data1!! + "<br><br>"
            var scoreText = getString(R.string.chScoreText1)
            scoreText = String.format(scoreText, route?.nameNl)
            str += scoreText
            if (txt1 != null) txt1!!.text = fromHtml(str)
        }

        // Ranks 1, 2 and 3 get gold, silver and bronze badges. Any other rank, or no score at all,
        // shows the rank as text over the image instead; rank 5 shows "5".
        if (score != null && score!!.calculatedRank == 1) {
            if (imgRank != null) imgRank!!.setImageResource(R.drawable.challenge_gold)
        } else if (score != null && score!!.calculatedRank == 2) {
            if (imgRank != null) imgRank!!.setImageResource(R.drawable.challenge_silver)
        } else if (score != null && score!!.calculatedRank == 3) {
            if (imgRank != null) imgRank!!.setImageResource(R.drawable.challenge_bronze)
        } else {
            if (rankingInImage != null) rankingInImage!!.visibility = View.VISIBLE
            if (rankingInImage != null) rankingInImage!!.text = score?.calculatedRank.toString()
        }

        // The background comes from a local file named after the route, e.g. route id 12 gives the
        // group folder path followed by "theme_challenge_12.jpg". fit() and centerCrop() fill the
        // view without distorting the image.
        val pathBcImage = getPathToChallengeGroupFolder(group!!.id, applicationContext) + "theme_challenge_" + route!!.id + ".jpg"
        Picasso.get()
            .load(File(pathBcImage))
            .fit()
            .centerCrop()
            .into(backgroundImage);

        //KONFETTI
        val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti)
        viewKonfetti.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0)
            .setSpeed(1f, 5f)
            .setFadeOutEnabled(true)
            .setTimeToLive(2000L)
            .addShapes(Shape.Square, Shape.Circle)
            .addSizes(Size(12))
            .setPosition(-50f, Resources.getSystem().displayMetrics.widthPixels + 50f, -50f, -50f)
            .streamFor(100, 5000L)


    }

    /**
     * Click handler whose View argument is unused; it only closes the score screen.
     */
    fun closeResult(v: View) {

        finish()


    }
}
