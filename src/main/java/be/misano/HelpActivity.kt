/*
 * Shows a help page with a title and an HTML-formatted description from the caller. onCreate
 * applies the splash background and play theme, sets the toolbar title, and then fills both text
 * views from the TITLE and DESC extras. closeHelp takes a View, as a click handler does, and only
 * finishes the activity.
 */
package be.misano

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import be.misano.infrastructure.Helper.Companion.fromHtml
import be.misano.infrastructure.Helper.Companion.setPlayTheme

class HelpActivity : AppCompatActivity() {

    private var title_help: TextView? = null
    private var text_help: TextView? = null
    private var toolBar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        window.setBackgroundDrawable(resources.getDrawable(R.drawable.splash_background))
        setPlayTheme(this@HelpActivity.window, applicationContext)
        toolBar = findViewById(R.id.toolBar)
        toolBar?.setTitle(getString(R.string.moreInfoChallenges))
        title_help = findViewById(R.id.help_title)
        text_help = findViewById(R.id.help_txt)
        // The extras bundle is asserted non-null, so starting this screen without extras throws. A
        // missing TITLE or DESC key yields null.
        val bundle = intent.extras!!
        val title = bundle.getString("TITLE")
        val text = bundle.getString("DESC")
        title_help?.setText(title)
        text_help?.setText(fromHtml(text))
    }

    fun closeHelp(v: View) {
        finish()
    }

}
