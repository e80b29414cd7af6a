/*
 * Lets a user request a new password for an e-mail address. The toolbar menu opens the terms of
 * use or the privacy policy in a web view when online, and otherwise shows a one-button message.
 * actionPassword strips and lowercases the typed address, validates it, sends it through
 * AsyncTasks.newPassword and maps the returned code to a message. Only a "PasswordChanged" result
 * closes the activity, and only after the user confirms.
 */
package be.misano

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Helper
import be.misano.infrastructure.ResultCode
import java.util.Locale

class PasswordActivity : AppCompatActivity() {

    private var mailField: EditText? = null
    private var toolBar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)

        toolBar = findViewById<Toolbar>(R.id.toolBar)
        toolBar?.setTitle(getString(R.string.passwordTitle))

        toolBar?.inflateMenu(R.menu.menu_items_login)
        // Both menu entries follow the same online-or-message pattern; the listener returns true
        // for every item, marking it as handled.
        toolBar?.setOnMenuItemClickListener { menuItem ->
            when (menuItem?.itemId) {
                R.id.termsofuse -> {
                    var uri = ""
                    var name = ""
                    // The connectivity check comes before starting the web view; when offline, a
                    // "no internet" message is shown instead.
                    if (Helper.isOnline(applicationContext)) {
                        uri = getString(R.string.termsUrl)
                        name = getString(R.string.webViewTitleTerms)
                        startActivity(Helper.getIntentForWebView(this, uri, name))
                    }
                    else
                    {
                        var message =
                            getString(R.string.noInternetButton)
                        val okText =
                            getString(R.string.OK)
                        Helper.showMessageOneButton(message, okText, this@PasswordActivity, true)
                    }
                }
                R.id.privacypolicy -> {
                    var uri = ""
                    var name = ""
                    if (Helper.isOnline(applicationContext)) {
                        uri = getString(R.string.privacyUrl)
                        name = getString(R.string.startPrivacyPolicy)
                        startActivity(Helper.getIntentForWebView(this, uri, name))
                    }
                    else
                    {
                        var message =
                            getString(R.string.noInternetButton)
                        val okText =
                            getString(R.string.OK)
                        Helper.showMessageOneButton(message, okText, this@PasswordActivity, true)
                    }
                }
            }
            true
        }

        mailField = findViewById<EditText>(R.id.email)
        window.setBackgroundDrawable(resources?.getDrawable(R.drawable.splash_background))
    }

    /**
     * Takes a View so that it has the signature a layout onClick handler requires; the view itself
     * is not used.
     */
    fun actionPassword(v: View?) {
        val email: String = mailField?.getText().toString().replace(" ", "").lowercase(Locale.ROOT)
        // An address that fails validation shows an error, and no request is sent.
        if (!Helper.isEmailValid(email)) {
            val message = getString(R.string.registerError1)
            Helper.showMessageOneButton(message, "OK", this, true)
        } else {
            val msg = getString(R.string.progressPassword)
            AsyncTasks.newPassword(email, applicationContext, this, true, msg) { result ->
                when (result!!) {
                    ResultCode.INVALID_REQUEST -> {
                        var message =
                            getString(R.string.registerInvalidRequest)
                        Helper.showMessageOneButton(message, "OK", this, true)
                    }
                    "InvalidRequest" -> {
                        var message =
                            getString(R.string.registerInvalidRequest)
                        Helper.showMessageOneButton(message, "OK", this, true)
                    }
                    "NoAccount" -> {
                        var message =
                            getString(R.string.passwordNoAccount)
                        Helper.showMessageOneButton(message, "OK", this, true)
                    }
                    "PasswordChanged" -> {
                        var message = getString(R.string.passwordSend)
                        // The passwordSend text is a format pattern whose placeholder receives the
                        // normalized address, so the user sees the exact address that was
                        // submitted.
                        message = String.format(message, email)
                        // Uses the callback variant so that the activity finishes only when the
                        // user taps OK on the confirmation.
                        Helper.showMessageOneButtonWithCallback(
                            message,
                            "OK",
                            this,
                            false
                        ) {
                            finish()
                        }
                    }
                    "noConnection" -> {
                        // A "noConnection" result gets its own no-internet message rather than the
                        // generic one.
                        var message =
                            getString(R.string.passwordNoInternet)
                        Helper.showMessageOneButton(message, "OK", this, true)
                    }
                    else -> {
                        var message =
                            getString(R.string.registerInvalidRequest)
                        Helper.showMessageOneButton(message, "OK", this, true)
                    }
                }
            }
        }
    }
}
