/*
 * Shows a screen explaining turn-by-turn directions, using the route code, offline flag and source
 * read from the launching intent. From here the user either downloads voice instructions first or
 * goes straight to NavigationActivity. Both paths pass the same three extras on to
 * NavigationActivity, and the download path also adds the downloaded result.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Helper

import com.squareup.picasso.Picasso

class ActivityGetDirections : AppCompatActivity() {

    var offlineAvailable: Boolean = false
    var fetchcodeRoute: String? = null
    var source: String = ""
    private var toolBar: Toolbar? = null
    private var icon: ImageView? = null
    private var text: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_directions)

        // Unlike source, the route code has no fallback, so it stays null when the extra is absent
        // and is forwarded to NavigationActivity as it is.
        fetchcodeRoute = intent.getStringExtra("fetchcodeRoute")
        offlineAvailable = intent.getBooleanExtra("offline", false)
        source = intent.getStringExtra("source") ?: ""

        icon = findViewById(R.id.directons_icon)
        text = findViewById(R.id.gd_txt)

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = getString(R.string.turnturntitle)

        Picasso.get()
            .load(R.drawable.move)
            .fit()
            .centerInside()
            .into(icon)

        text?.text = Helper.fromHtml(getString(R.string.turnturninstructions))
    }

    /**
     * The view argument is not used. Asks AsyncTasks to fetch directions for the route, with a
     * progress message. A non-null result counts as success: voice navigation is switched on and
     * the result is sent on as "instructions". A null result shows a one-button error dialog whose
     * callback closes this screen.
     */
    fun downloadVoiceNav(view: View) {
        AsyncTasks.downloadDirections(
            true,
            fetchcodeRoute!!,
            applicationContext,
            this,
            getString(R.string.downloadInstructions)
        ) { result ->
            if (result != null) {
                // This is set before the navigation screen is started.
                Helper.setUseVoiceNav(applicationContext, true)

                val intent =
                    Intent(this, NavigationActivity::class.java)
                intent.putExtra("fetchcodeRoute", fetchcodeRoute)
                intent.putExtra("source", source)
                intent.putExtra("offline", offlineAvailable)
                intent.putExtra("instructions", result)
                startActivity(intent)
            } else {
                Helper.showMessageOneButtonWithCallback(
                    getString(R.string.errorTurnTurn),
                    "OK",
                    this,
                    false
                ) { finish() }
            }

        }
    }

    /**
     * Opens navigation without downloading anything and without changing the voice setting, so no
     * "instructions" extra is sent.
     */
    fun openNavigation(view: View) {
        val intent =
            Intent(this, NavigationActivity::class.java)
        intent.putExtra("fetchcodeRoute", fetchcodeRoute)
        intent.putExtra("source", source)
        intent.putExtra("offline", offlineAvailable)
        startActivity(intent)
    }
}
