package be.misano

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Shows the page in the "urlToLoad" extra under a toolbar titled with "webViewTitle"
 * (Helper.getIntentForWebView).
 */
class WebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        toolBar?.title = intent.getStringExtra("webViewTitle")

        val webView = findViewById<WebView>(R.id.webView)
        // Links open inside this view instead of an outside browser.
        webView?.webViewClient = WebViewClient()
        intent.getStringExtra("urlToLoad")?.let { webView?.loadUrl(it) }
    }
}
