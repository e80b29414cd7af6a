package be.misano

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Tells a subscriber how to cancel: the subscription is managed by Google Play, so the button
 * opens Play's subscriptions page for this app. Nothing is changed here.
 */
class SubscriptionUnsubscribeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_unsubscribe)

        findViewById<Toolbar>(R.id.toolBar)?.title = getString(R.string.unsubscribeTitle)

        findViewById<Button>(R.id.openPlaySubscriptions)?.setOnClickListener {
            val url = "https://play.google.com/store/account/subscriptions?sku=misano2018&package=$packageName"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
