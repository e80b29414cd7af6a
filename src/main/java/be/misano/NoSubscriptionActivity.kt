/*
 * Shows a screen telling the user there is no subscription. The toolbar title, heading and body
 * text come from the TITLESCREEN, TITLE and SUBTITLE intent extras, next to a fixed icon and a
 * Picasso-loaded background. moreInfoSub opens SubscriptionActivity and closes this screen.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso

class NoSubscriptionActivity : AppCompatActivity() {
    private var background: ImageView? = null
    private var icon: ImageView? = null
    private var title: TextView? = null
    private var subtitle: TextView? = null
    private var toolbar: Toolbar? = null
    private var moreinfo: Button? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_subscription)
        val intent = intent
        val bundle = intent.extras
        // The intent must carry extras, or bundle!! throws.
        val titlescreen = bundle!!.getString("TITLESCREEN")
        // These locals shadow the title and subtitle fields, which is why the fields are reached
        // through this below.
        val title = bundle.getString("TITLE")
        val subtitle = bundle.getString("SUBTITLE")
        background = findViewById(R.id.imv_SplashBackground) as ImageView
        moreinfo = findViewById(R.id.abo_more_info) as Button
        icon = findViewById(R.id.abo_trap_icon) as ImageView
        this.title = findViewById(R.id.abo_trap_title) as TextView
        this.subtitle = findViewById(R.id.abo_trap_text) as TextView
        toolbar = findViewById(R.id.toolBar) as Toolbar
        icon?.setImageDrawable(
            ContextCompat.getDrawable(
                applicationContext,
                R.drawable.abo1
            )
        )
        toolbar?.title = titlescreen
        this.title?.text = title
        this.subtitle?.text = subtitle
        // fit() scales the image to the ImageView's measured size and waits until the view has
        // been laid out.
        Picasso.get().load(R.drawable.splash_background).fit().into(background)
    }

    fun moreInfoSub(v: View) {
        startActivity(
            Intent(
                this,
                SubscriptionActivity::class.java
            )
        )
        // Finishing removes this screen from the back stack, so pressing Back does not return
        // here.
        finish()
    }
}
