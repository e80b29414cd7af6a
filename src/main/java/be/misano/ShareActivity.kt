/*
 * Shows a shared route's QR code, route code and link, and lets the user copy them, mail them or
 * post the link through the Facebook share dialog. onCreate reads the "routeShare" JSON extra into
 * a ShareResult and fills the QR image and the code and link fields. The button handlers then read
 * back from those text views rather than from shareResult, so what is shown is what gets shared.
 * The "title" extra is read again in each mail and Facebook handler to build subjects and quotes.
 * shareFB registers with the CallbackManager made in onCreate, and onActivityResult passes results
 * to it so the share callbacks can run.
 */
package be.misano

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import be.misano.infrastructure.Helper
import be.misano.infrastructure.ShareResult

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.gson.Gson
import com.squareup.picasso.Picasso

class ShareActivity : AppCompatActivity() {
    /**
     * Parsed once in onCreate; supplies the QR image address, the route code and the link shown on
     * screen.
     */
    private var shareResult: ShareResult? = null
    /**
     * Shared state: shareFB registers its dialog callback with it, and onActivityResult feeds it
     * the results.
     */
    private var callbackManager: CallbackManager? = null
    private var qrCode: ImageView? = null

    private var toolBar: Toolbar? = null

    private var shareResultJson: String? = null

    private var fetchcodeRoute: String? = null

    private var inputCode: TextView? = null

    private var inputLink: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        callbackManager = CallbackManager.Factory.create()
        shareResultJson = intent.getStringExtra("routeShare")
        fetchcodeRoute = intent.getStringExtra("fetchcodeRoute")

        // The "routeShare" extra is the JSON of a ShareResult. If it is missing, Gson returns null
        // and the shareResult!! below throws.
        shareResult = Gson().fromJson(shareResultJson, ShareResult::class.java)
        toolBar = findViewById(R.id.toolBar)
        qrCode = findViewById(R.id.qrcode)
        inputCode = findViewById(R.id.inputCode)
        inputLink = findViewById(R.id.inputLink)
        qrCode?.setImageResource(0) // clears the image

        toolBar?.title = intent.getStringExtra("title")
        // Picasso shows the progress animation until the image at shareResult.qr arrives, and
        // fit() scales it to the ImageView's measured size, so loading waits until the view has
        // been laid out.
        Picasso.get().load(shareResult!!.qr)
            .placeholder(R.drawable.progress_animation)
            .fit()
            .into(qrCode)
        inputCode?.text = shareResult!!.routeId
        inputLink?.text = shareResult!!.url
    }

    /**
     * Takes a View so it can serve as a click handler; the argument is unused. Copies whatever
     * inputCode currently shows as plain text, replacing the clipboard's primary clip, then
     * confirms with a one-button message.
     */
    fun copyCode(v: View?) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Misano route", inputCode?.text)
        clipboard.setPrimaryClip(clip)
        val message = getString(R.string.codeCopied)
        val ok = getString(R.string.OK)
        Helper.showMessageOneButton(message, ok, this, true)
    }

    /**
     * Same flow as copyCode, but copies the text of the link field and shows the link-copied
     * message.
     */
    fun copyLink(v: View?) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Misano route", inputLink?.text)
        clipboard.setPrimaryClip(clip)
        val message = getString(R.string.linkCopied)
        val ok = getString(R.string.OK)
        Helper.showMessageOneButton(message, ok, this, true)
    }

    /**
     * The subject is "<wandelroute> - <title> (Misano)" and the body fills emailCodeTemplate with
     * that subject minus the suffix plus the code; e.g. title "Forest Walk" gives the subject "...
     * - Forest Walk (Misano)". Uri.encode percent-encodes both parts so spaces, '&' or line breaks
     * cannot break the mailto query.
     */
    fun mailCode(v: View?) {
        val defSubject = getString(R.string.wandelroute)
        val emailBody =
            String.format(getString(R.string.emailCodeTemplate), defSubject + " - " + intent.getStringExtra("title"),inputCode?.text.toString())
        val uriText = "mailto:?subject=" +
                Uri.encode(defSubject + " - " + intent.getStringExtra("title") + " (Misano)") +
                "&body=" + Uri.encode(emailBody)
        // This local val hides the Activity's intent, so the "title" extra has to be read above,
        // before this line.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse(uriText)
        startActivity(Intent.createChooser(intent, getString(R.string.routecodeMail)))
    }

    /**
     * Mirrors mailCode, but uses emailLinkTemplate with the link text and a different chooser
     * title.
     */
    fun mailLink(v: View?) {
        val defSubject = getString(R.string.wandelroute)
        val emailBody =
            String.format(getString(R.string.emailLinkTemplate), defSubject + " - " + intent.getStringExtra("title"),inputLink?.text.toString())
        val uriText = "mailto:?subject=" +
                Uri.encode(defSubject + " - " + intent.getStringExtra("title") + " (Misano)") +
                "&body=" + Uri.encode(emailBody)
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.type = "text/html"
        intent.data = Uri.parse(uriText)
        startActivity(Intent.createChooser(intent, getString(R.string.shareRouteLink)))
    }


    /**
     * Builds link content from the link field, quotes "<wandelroute> - <title>" and adds a fixed
     * hashtag. When the share dialog cannot show link content, nothing happens and no message
     * appears.
     */
    fun shareFB(v: View?) {
        val defSubject = getString(R.string.wandelroute)
        val shareLinkContent: ShareLinkContent = ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(inputLink?.text.toString()))
            .setQuote(defSubject + " - " + intent.getStringExtra("title"))
            .setShareHashtag(ShareHashtag.Builder().setHashtag("#MisanoApp").build())
            .build()

        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val shareDialog = ShareDialog(this)
            // The callback is tied to the shared callbackManager; its methods only run once
            // onActivityResult hands the dialog's result to that manager.
            shareDialog.registerCallback(callbackManager!!, object : FacebookCallback<Sharer.Result> {
                override fun onSuccess(shareResult: Sharer.Result) {
                    Log.e("SUCCESS", "LOGIN SUCCESSFUL")
                    val message = getString(R.string.fbShared)
                    val ok = getString(R.string.OK)
                    Helper.showMessageOneButton(message, ok, this@ShareActivity, true)
                }

                override fun onCancel() {
                    Log.e("CANCEL", "Cancelled")
                    val message = getString(R.string.fbNotShared)
                    val ok = getString(R.string.OK)
                    Helper.showMessageOneButton(message, ok, this@ShareActivity, true)
                }

                override fun onError(e: FacebookException) {
                    Log.e("ERROR", "Facebook Exception")
                    val message = getString(R.string.fbShareError)
                    val ok = getString(R.string.OK)
                    Helper.showMessageOneButton(message, ok, this@ShareActivity, true)
                }
            })

            // AUTOMATIC mode leaves the choice of dialog form to the SDK.
            shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC)
        }
    }
    /**
     * Passes every activity result to callbackManager; without this the onSuccess, onCancel and
     * onError handlers in shareFB would never be called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }
}
