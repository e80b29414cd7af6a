/*
 * Shows a registration form, checks its input and sends it to the backend. onCreate binds the
 * views, fills the two spinners and sets up the toolbar menu. When the screen is started with a
 * "udata" extra holding MobileUser JSON, it prefills the name and email fields, locks the email
 * fields and takes loginMethod from that data. actionRegister reads and normalizes the fields,
 * checks them in a fixed order and stops at the first failure with a one-button dialog. If all
 * checks pass, it builds a MobileUser and hands it to register together with a callback that turns
 * the result string into a dialog or a screen change. The toolbar items, openTerms and openPrivacy
 * open the terms or privacy page in a web view only when isOnline is true.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import be.misano.infrastructure.AsyncTasks.Companion.register
import be.misano.infrastructure.Helper.Companion.getIntentForWebView
import be.misano.infrastructure.Helper.Companion.isEmailValid
import be.misano.infrastructure.Helper.Companion.isNumeric
import be.misano.infrastructure.Helper.Companion.isOnline
import be.misano.infrastructure.Helper.Companion.showMessageOneButton
import be.misano.infrastructure.Helper.Companion.showMessageOneButtonWithCallback
import be.misano.infrastructure.MobileUser
import be.misano.infrastructure.ResultCode
import com.google.gson.Gson
import java.util.Calendar

public class RegisterActivity : AppCompatActivity() {

    /**
     * Stays "normal" unless onCreate copies a value from the "udata" extra. actionRegister reads
     * it to pick which social key goes into the request and what happens after a successful
     * registration.
     */
    var loginMethod: String = "normal"

    private var loginButton: Button? = null
    private var mailField: EditText? = null
    private var mailField2: EditText? = null
    private var txtPassword: EditText? = null
    private var txtPassword2: EditText? = null
    private var txtVoornaam: EditText? = null
    private var txtFamilienaam: EditText? = null
    private var txtPostalCode: EditText? = null
    private var txtBirthYear: EditText? = null
    private var rootLoginScreen: RelativeLayout? = null
    private var chooseCountry: Spinner? = null
    private var chooseSex: Spinner? = null
    private var agreeTerms : CheckBox? = null
    private var agreePrivacy : CheckBox? = null
    private var agreeNewsletter : CheckBox? = null
    private var toolBar: Toolbar? = null
    /**
     * Set only when the "udata" extra is present. actionRegister reads userData with !! for the
     * "fb" and "google" login methods, so those values rely on onCreate having parsed this extra
     * first.
     */
    private var userData: MobileUser? = null


    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = getString(R.string.titleRegister)
        toolBar?.inflateMenu(R.menu.menu_items_login)
        // The listener returns true for every item, so the click counts as handled even when the
        // item id matches neither branch.
        toolBar?.setOnMenuItemClickListener {
            if (it?.itemId == R.id.termsofuse) {
                if (isOnline(getApplicationContext())) {
                    val webViewIntent = getIntentForWebView(
                        this,
                        getString(R.string.termsUrl), getString(R.string.webViewTitleTerms)
                    )
                    startActivity(webViewIntent)
                }
                else {
                    showMessageOneButton(
                        getString(R.string.noInternetButton),
                        getString(R.string.OK),
                        this, true
                    )
                }
            } else if (it?.itemId == R.id.privacypolicy) {
                if (isOnline(getApplicationContext())) {
                    val webViewIntent = getIntentForWebView(
                        this,
                        getString(R.string.privacyUrl), getString(R.string.startPrivacyPolicy)
                    )
                    startActivity(webViewIntent)
                }
                else {
                    showMessageOneButton(
                        getString(R.string.noInternetButton),
                        getString(R.string.OK),
                        this, true
                    )
                }
            }
            true
        }
        mailField = findViewById(R.id.email)
        mailField2 = findViewById(R.id.email2)
        txtVoornaam = findViewById(R.id.txtVoornaam)
        txtFamilienaam = findViewById(R.id.txtFamilienaam)
        txtPostalCode = findViewById(R.id.postal_code)
        txtBirthYear = findViewById(R.id.birthyear)
        txtPassword = findViewById(R.id.password)
        txtPassword2 = findViewById(R.id.password2)
        loginButton = findViewById(R.id.email_sign_in_button)
        rootLoginScreen = findViewById(R.id.rootLoginScreen)
        chooseCountry = findViewById(R.id.spnCountry)
        chooseSex = findViewById(R.id.spnSex)
        agreeTerms = findViewById(R.id.tosCheckBox)
        agreePrivacy = findViewById(R.id.privacyCheckBox)
        agreeNewsletter = findViewById(R.id.newsletterCheckBox)

        if (intent.hasExtra("udata")) // Prefilled data from a social login
        {
            val gson = Gson()
            userData = gson.fromJson(
                intent.extras?.getString("udata"),
                MobileUser::class.java
            )
            // The email is lowercased here, as actionRegister also does. Because both fields get
            // the same text and are then disabled, the check that the two addresses match always
            // passes for social sign-ups.
            val email = userData?.email?.lowercase()
            mailField?.setText(Editable.Factory.getInstance().newEditable(email))
            mailField2?.setText(Editable.Factory.getInstance().newEditable(email))
            txtVoornaam?.setText(Editable.Factory.getInstance().newEditable(userData?.firstName))
            txtFamilienaam?.setText(Editable.Factory.getInstance().newEditable(userData?.name))
            // The !! means a "udata" extra that Gson turns into null throws here, before the
            // spinners and background are set up.
            loginMethod = userData!!.loginMethod
            mailField?.isEnabled = false // Email address comes from the social login
            mailField2?.isEnabled = false
        }

        // The order of the Countries array must match the position-to-code mapping in
        // actionRegister, which reads the chosen country only by index.
        val countryArray = resources.getStringArray(R.array.Countries)
        val adapterCountry = ArrayAdapter(this, R.layout.custom_spinner_item, countryArray)
        chooseCountry?.adapter = adapterCountry

        // The order of the Sexes array must match the position mapping in actionRegister, where
        // position 0 is the placeholder "none".
        val sexArray = resources.getStringArray(R.array.Sexes)
        val adapterSex = ArrayAdapter(this, R.layout.custom_spinner_item, sexArray)
        chooseSex?.adapter = adapterSex

        val back = resources.getDrawable(R.drawable.splash_background)
        window.setBackgroundDrawable(back)

    }


    /**
     * Each check runs only if all earlier ones passed, so the user sees one error at a time, in
     * the order email, names, country, sex, postal code, birth year, password, then the two
     * required consents. The newsletter box is optional and only sent along.
     */
    fun actionRegister(v: View) {
        val email = mailField?.text.toString().replace(" ", "").lowercase()
        val email2 = mailField2?.text.toString().replace(" ", "").lowercase()
        val voornaam = txtVoornaam?.text.toString().trim()
        val familienaam = txtFamilienaam?.text.toString().trim()
        val postcode = txtPostalCode?.text.toString().trim()
        val birthyear = txtBirthYear?.text.toString().trim()
        val password = txtPassword?.text.toString().trim()
        val password2 = txtPassword2?.text.toString().trim()

        var country = ""
        // Position 0 is the prompt entry. It maps to "none", which the checks below reject, so the
        // user has to pick a real country.
        when (chooseCountry?.selectedItemPosition) {
            0 -> country = "none"
            1 -> country = "be"
            2 -> country = "de"
            3 -> country = "nl"
            4 -> country = "fr"
            5 -> country = "lu"
            6 -> country = "wo"
        }
        var sex = ""
        when (chooseSex?.selectedItemPosition) {
            0 -> sex = "none"
            1 -> sex = "deheer"
            2 -> sex = "mevrouw"
            3 -> sex = "x"
        }

        // The checkbox states are turned into 1 or 0 because MobileUser stores the consents as
        // numbers.
        val termsAccepted = if (agreeTerms!!.isChecked) 1 else 0
        val privacyAccepted = if (agreePrivacy!!.isChecked) 1 else 0
        val newsletterAccepted = if (agreeNewsletter!!.isChecked) 1 else 0

        if (!isEmailValid(email)) {
            showMessageOneButton(getString(R.string.registerError1), "OK", this, true)
        }
        else if (email2 != email) {
            showMessageOneButton(getString(R.string.registerError1a), "OK", this, true)
        }
        else if (voornaam.length < 2) {
            showMessageOneButton(getString(R.string.registerError2), "OK", this, true)
        }
        else if (familienaam.length < 2) {
            showMessageOneButton(getString(R.string.registerError3), "OK", this, true)
        }
        else if (country == "none") {
            showMessageOneButton(getString(R.string.registerError4), "OK", this, true)
        }
        else if (sex == "none") {
            showMessageOneButton(getString(R.string.noSex), "OK", this, true)
        }
        else if (postcode.length < 4) {
            showMessageOneButton(getString(R.string.errorPostal), "OK", this, true)
        }
        else if (birthyear.length != 4 || !isNumeric(birthyear)) {
            showMessageOneButton(getString(R.string.birthYearError), "OK", this, true)
        }
        else if (birthyear.toInt() < 1900 || birthyear.toInt() > Calendar.getInstance().get(
                Calendar.YEAR
            ) - 10
        ) {
            showMessageOneButton(getString(R.string.birthNotRealistic), "OK", this, true)
        }
        else if (password.length < 8) {
            showMessageOneButton(getString(R.string.pwTooShort), "OK", this, true)
        }
        else if (password != password2) {
            showMessageOneButton(getString(R.string.pwordNotEqual), "OK", this, true)
        }
        else if (termsAccepted == 0) {
            showMessageOneButton(getString(R.string.registerError6), "OK", this, true)
        }
        else if (privacyAccepted == 0) {
            showMessageOneButton(getString(R.string.registerError7), "OK", this, true)
        }
        else {
            // This is the record for a normal sign-up. The slots that are not collected on this
            // screen are filled with "none" or zero.
            var registerData = MobileUser(
                0, familienaam, voornaam, country, email, password, 0L,
                newsletterAccepted, termsAccepted, privacyAccepted, "none", 0, loginMethod,
                "none", "none", "none", 0L, 0L, 0L,
                postcode, birthyear.toInt(), sex, "none", "none", 0
            )

            // The social variants rebuild the same record and differ only in the slot holding
            // userData's fbKey or googleKey.
            if (loginMethod == "fb") {
                registerData = MobileUser(
                    0, familienaam, voornaam, country, email, password, 0L,
                    newsletterAccepted, termsAccepted, privacyAccepted, "none", 0, loginMethod,
                    "none", userData!!.fbKey, "none", 0L, 0L, 0L,
                    postcode, birthyear.toInt(), sex, "none", "none", 0
                )
            }
            else if (loginMethod == "google") {
                registerData = MobileUser(
                    0, familienaam, voornaam, country, email, password, 0L,
                    newsletterAccepted, termsAccepted, privacyAccepted, "none", 0, loginMethod,
                    "none", "none", userData!!.googleKey, 0L, 0L, 0L,
                    postcode, birthyear.toInt(), sex, "none", "none", 0
                )
            }


            // The callback turns the string that register reports into a user-facing outcome. Any
            // string not matched below falls through to the generic invalid-request message.
            val callback: (result: String) -> Unit = { message ->
                if (message == ResultCode.INVALID_REQUEST) {
                    showMessageOneButton(
                        getString(R.string.registerInvalidRequest),
                        "OK",
                        this,
                        true
                    )
                } else if (message == "InvalidPostal") {
                    showMessageOneButton(
                        getString(R.string.invalidPostal),
                        "OK",
                        this,
                        true
                    )
                } else if (message == "InvalidRequest") {
                    showMessageOneButton(
                        getString(R.string.registerInvalidRequest),
                        "OK",
                        this,
                        true
                    )
                } else if (message == "AccountExists") {
                    showMessageOneButton(
                        String.format(getString(R.string.registerExists), registerData.email),
                        "OK", this, true
                    )
                } else if (message == "AccountCreated") {
                    // Social sign-ups go straight into BottomNavigationActivity. finishAffinity
                    // then closes this activity and the ones below it in the task, so pressing
                    // back does not return to registration.
                    if (loginMethod == "fb" || loginMethod == "google") {
                        startActivity(
                            Intent(
                                this@RegisterActivity,
                                BottomNavigationActivity::class.java
                            )
                        )
                        finishAffinity()
                    }
                    else {
                        // Normal sign-ups see a confirmation dialog, and pressing OK closes only
                        // this screen, returning to the one that started it.
                        showMessageOneButtonWithCallback(
                            getString(R.string.registerOk),
                            "OK",
                            this,
                            false,
                            callback = { finish() })
                    }
                } else if (message == "noConnection") {
                    showMessageOneButton(
                        getString(R.string.registerNoInternet),
                        "OK",
                        this,
                        true
                    )
                } else {
                    showMessageOneButton(
                        getString(R.string.registerInvalidRequest),
                        "OK",
                        this,
                        true
                    )
                }
            }

            // register receives both the application context and this activity, plus loginMethod.
            // Its result comes back only through the callback above.
            register(registerData, getApplicationContext(),
                this, true, getString(R.string.registerMessage),
                loginMethod, callback)
        }
    }



    /**
     * Does the same as the toolbar's terms item: the web view opens only when isOnline is true,
     * and otherwise a no-internet dialog appears.
     */
    fun openTerms(v:View) {
        if (isOnline(applicationContext)) {
            val webViewIntent = getIntentForWebView(
                this, getString(R.string.termsUrl), getString(R.string.webViewTitleTerms)
            )
            startActivity(webViewIntent)
        }
        else {
            showMessageOneButton(getString(R.string.noInternetButton),
                getString(R.string.OK), this, true)
        }

    }

    /**
     * Mirrors openTerms for the privacy policy, using the privacy URL and its title.
     */
    fun openPrivacy(v:View) {

        if (isOnline(applicationContext)) {
            val webViewIntent = getIntentForWebView(
                this, getString(R.string.privacyUrl), getString(R.string.startPrivacyPolicy)
            )
            startActivity(webViewIntent)
        }
        else {
            showMessageOneButton(getString(R.string.noInternetButton),
                getString(R.string.OK), this, true)
        }
    }
}
