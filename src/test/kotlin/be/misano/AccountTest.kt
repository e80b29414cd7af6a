/*
 * Drives the login, register, password reset and terms screens under Robolectric: each test
 * launches an activity, fills or clicks its views, then checks the one-button dialog text, the
 * next activity started, the user data stored on the device and the accounts and mails recorded by
 * the rule's server. message reads and closes that dialog, so each step can wait for its own
 * message. Social sign-ins are played by answering the started sign-in activity with a result
 * intent. HeldGraphRequests keeps the app's Facebook Graph requests from running until
 * answerGraphMe answers them. online switches the device network, and server.stop and server.start
 * make the service unreachable and reachable again.
 */
package be.misano

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Parcel
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import com.facebook.login.LoginClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

/** The account screens and the start: log in (e-mail, Facebook, Google), register, reset the password, terms. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Tests see the service through this rule's server: users lists the accounts it holds, mails
     * the mails it sent, activate activates an account, and stop and start switch its
     * reachability.
     */
    @get:Rule val standIn = StandIn()
    /**
     * A getter rather than a stored value, so each use reads the server the rule holds at that
     * moment.
     */
    private val server get() = standIn.server
    /**
     * The Robolectric application, used for strings, the stored user data and the databases.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun logInWithEmailAndPassword() {
        // The account exists but is not yet activated, which the second login attempt below relies
        // on.
        register(launch(RegisterActivity::class.java), "jan@example.be", "wandelen123")
        assertEquals(context.getString(R.string.registerOk), message())

        val login = launch(LoginActivity::class.java)
        // Fills both fields and presses sign in; every attempt reuses the same login screen.
        fun logIn(email: String, password: String) {
            login.findViewById<EditText>(R.id.email).setText(email)
            login.findViewById<EditText>(R.id.password).setText(password)
            login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        }
        // An empty e-mail is rejected by the form check with registerError1.
        logIn("", "wandelen123")
        assertEquals(context.getString(R.string.registerError1), message())
        // The right password is still refused while the account is not activated.
        logIn("jan@example.be", "wandelen123")
        assertEquals(context.getString(R.string.notActivatedLink), message())
        server.activate("jan@example.be")
        // Once activated, a wrong password gets logindatanotok.
        logIn("jan@example.be", "wandelen321")
        assertEquals(context.getString(R.string.logindatanotok), message())
        // With no active default network the app reports loginNoInternet.
        online(false)
        logIn("jan@example.be", "wandelen123")
        assertEquals(context.getString(R.string.loginNoInternet), message())
        online(true)
        // the service can't be reached
        server.stop()
        // An unreachable service gives the same loginNoInternet message as having no network.
        logIn("jan@example.be", "wandelen123")
        assertEquals(context.getString(R.string.loginNoInternet), message())
        server.start()
        // None of the failed attempts stored a user on the device.
        assertNull(Helper.getUserData(context))

        // A leading space, capitals and a trailing space in the password still log in, and the
        // stored e-mail is lowercase, so both inputs are trimmed and the e-mail is lowercased
        // before it is checked.
        logIn(" Jan@Example.be", "wandelen123 ")
        next(login, BottomNavigationActivity::class.java)
        // A successful login opens BottomNavigationActivity and finishes the login screen.
        assertTrue(login.isFinishing)
        assertEquals(server.users.single().id, Helper.getUserData(context)!!.id)
        assertEquals("jan@example.be", Helper.getUserData(context)!!.email)
        // After login the route network of the current version is in place; this test expects 20
        // nodes in it.
        val network = DbHelper(context, Helper.getCurrentDbVersion(context)!!).apply { openOrCreateDb() }
        assertEquals(20, network.numberOfNodes)
        network.close()
        // A fresh account starts with no saved routes.
        val savedRoutes = DbHelper(context, "SavedRoutes").apply { openOrCreateDb() }
        assertEquals(0, savedRoutes.getAllLocalSavedRoutes(Helper.getUserData(context)!!.id, true, false)!!.size)
        savedRoutes.close()
    }

    @Test
    @Config(shadows = [HeldGraphRequests::class])
    fun logInWithFacebook() {
        // a first Facebook sign-in: the account is unknown, so the user registers with it
        val login = launch(LoginActivity::class.java)
        login.findViewById<Button>(R.id.fb_login_button).performClick()
        // Facebook's login activity (started through the SDK's button) answers with the user's token
        val signIn = waitFor { shadowOf(login).nextStartedActivity }
        // The request the SDK packed into the started intent is needed to build the token result
        // handed back to the login screen.
        val request = signIn.getBundleExtra("com.facebook.LoginFragment:Request")!!
            .getParcelable<LoginClient.Request>("request")!!
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result",
            LoginClient.Result.createTokenResult(request, facebookToken())))
        // The login then asks the Graph "me" request for the user's profile, answered here.
        answerGraphMe()
        // An account unknown to the service goes to RegisterActivity, with the Facebook data as
        // JSON in the udata extra.
        val register = next(login, RegisterActivity::class.java)
        val udata = Gson().fromJson(register.intent.getStringExtra("udata"), MobileUser::class.java)
        assertEquals(listOf("fb", "10215", "Smet"), listOf(udata.loginMethod, udata.fbKey, udata.name))
        // The Facebook e-mail arrives lowercased and the field is disabled, so the user cannot
        // change it.
        assertEquals("an.smet@example.be", register.findViewById<EditText>(R.id.email).text.toString())
        assertFalse(register.findViewById<EditText>(R.id.email).isEnabled)
        assertEquals("An", register.findViewById<EditText>(R.id.txtVoornaam).text.toString())
        // null keeps the e-mail filled in from Facebook; only the rest of the form and the
        // password are entered.
        register(register, null, "facebook123")
        next(register, BottomNavigationActivity::class.java)
        assertEquals("fb", Helper.getUserData(context)!!.loginMethod)
        val account = server.users.single()
        // A Facebook registration is active at once ("1"), unlike an e-mail registration, which
        // stays at "0" (see registerFromTheLoginScreen).
        assertEquals(listOf("an.smet@example.be", "10215", "1"), listOf(account.email, account.fbKey, account.active.toString()))

        // signed out of the app, still signed in to Facebook on the device: the known account logs in
        Helper.resetUserData(context)
        // With a current token, the click skips Facebook's sign-in activity; only the Graph
        // request has to be answered.
        AccessToken.setCurrentAccessToken(facebookToken())
        val again = launch(LoginActivity::class.java)
        again.findViewById<Button>(R.id.fb_login_button).performClick()
        answerGraphMe()
        next(again, BottomNavigationActivity::class.java)
        // The known account logs in straight away without registering again.
        assertEquals(account.id, Helper.getUserData(context)!!.id)
    }

    @Test
    fun logInWithGoogle() {
        // The e-mail has capitals so that the lowercasing can be checked below.
        val account = googleAccount("g-3141", "Lies.Claes@example.be", "Lies", "Claes")
        val login = launch(LoginActivity::class.java)
        googleButton(login).performClick()
        // Google's sign-in activity answers with the signed-in account; unknown here, so the user registers
        val signIn = waitFor { shadowOf(login).nextStartedActivity }
        // The account comes back under the "googleSignInAccount" extra of the result.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        val register = next(login, RegisterActivity::class.java)
        val udata = Gson().fromJson(register.intent.getStringExtra("udata"), MobileUser::class.java)
        assertEquals(listOf("google", "g-3141", "Claes"), listOf(udata.loginMethod, udata.googleKey, udata.name))
        // For Google the lowercased e-mail is found in the email2 field.
        assertEquals("lies.claes@example.be", register.findViewById<EditText>(R.id.email2).text.toString())
        register(register, null, "google1234")
        next(register, BottomNavigationActivity::class.java)
        assertEquals(listOf("google", "g-3141"), server.users.single().let { listOf(it.loginMethod, it.googleKey) })

        Helper.resetUserData(context)
        val again = launch(LoginActivity::class.java)
        // Unlike Facebook, the Google sign-in activity is started again; answering it with the
        // same account logs in without registering.
        googleButton(again).performClick()
        val second = waitFor { shadowOf(again).nextStartedActivity }
        shadowOf(again).receiveResult(second, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        next(again, BottomNavigationActivity::class.java)
        assertEquals("lies.claes@example.be", Helper.getUserData(context)!!.email)
    }

    @Test
    fun termsAndPrivacyOpenInTheWebView() {
        val login = launch(LoginActivity::class.java)
        // The terms and privacy items live in the toolbar menu of the login screen.
        val menu = login.findViewById<Toolbar>(R.id.toolBar).menu
        menu.performIdentifierAction(R.id.termsofuse, 0)
        val terms = next(login, WebviewActivity::class.java)
        assertEquals("Terms of use", terms.findViewById<Toolbar>(R.id.toolBar).title)
        // The web view loads the URL from the string resources, and the toolbar title names the
        // page.
        assertEquals(context.getString(R.string.termsUrl), shadowOf(terms.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        menu.performIdentifierAction(R.id.privacypolicy, 0)
        val privacy = next(login, WebviewActivity::class.java)
        assertEquals("Privacy policy", privacy.findViewById<Toolbar>(R.id.toolBar).title)
        assertEquals(context.getString(R.string.privacyUrl), shadowOf(privacy.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The pages the web view opens are served.
        assertEquals(listOf(200, 200), listOf(R.string.termsUrl, R.string.privacyUrl).map { (URL(context.getString(it)).openConnection() as HttpURLConnection).responseCode })

        // Offline, the terms item only shows noInternetButton and starts no activity.
        online(false)
        menu.performIdentifierAction(R.id.termsofuse, 0)
        assertEquals(context.getString(R.string.noInternetButton), message())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun registerFromTheLoginScreen() {
        val login = launch(LoginActivity::class.java)
        // textViewLink1 opens the register screen.
        login.findViewById<TextView>(R.id.textViewLink1).performClick()
        val register = next(login, RegisterActivity::class.java)
        // The e-mail has a capital and a trailing space; the account below stores it lowercased
        // and trimmed.
        register(register, "Jan@Example.be ", "wandelen123")
        assertEquals(context.getString(R.string.registerOk), message())
        // After registerOk the register screen finishes.
        assertTrue(register.isFinishing)
        val account = server.users.single()
        // An e-mail registration has login method "normal" and stays inactive ("0") until
        // activated; the postal code comes from fill.
        assertEquals(listOf("jan@example.be", "normal", "0", "3271"), listOf(account.email, account.loginMethod, account.active.toString(), account.postalCode))
        // One mail goes to the new address, and registering does not log the user in.
        assertEquals("jan@example.be", server.mails.single().to)
        assertNull(Helper.getUserData(context))

        val again = launch(RegisterActivity::class.java)
        register(again, "jan@example.be", "wandelen123")
        // A duplicate e-mail is refused with a message that names the address.
        assertEquals("An account already exists for jan@example.be.", message())
        fill(again, "piet@example.be", "wandelen123")
        again.text(R.id.postal_code, "ABCD")
        again.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // "ABCD" passes the form but is refused as invalidPostal, and no second account is
        // created.
        assertEquals(context.getString(R.string.invalidPostal), message())
        assertEquals(1, server.users.size)
        // the service can't be reached
        again.text(R.id.postal_code, "3271")
        server.stop()
        again.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // An unreachable service gives registerNoInternet.
        assertEquals(context.getString(R.string.registerNoInternet), message())
    }

    @Test
    fun registerChecksEachFieldBeforeSending() {
        val register = launch(RegisterActivity::class.java)
        fill(register, "jan@example.be", "wandelen123")
        // A birth year nine years before the current year must count as not realistic.
        val lastYear = (Calendar.getInstance().get(Calendar.YEAR) - 9).toString()
        // Each triple holds the expected error, a change that breaks one field and a change that
        // mends it, so only one field is wrong at each click. The birth year rows have no mend,
        // because the next row overwrites the field; the last of them mends it to "1900". With
        // "1899" refused, 1900 is the lowest year accepted.
        val checks = listOf<Triple<Int, (Activity) -> Unit, (Activity) -> Unit>>(
            Triple(R.string.registerError1, { it.text(R.id.email, "jan@example") }, { it.text(R.id.email, "jan@example.be") }),
            Triple(R.string.registerError1a, { it.text(R.id.email2, "jan@example.nl") }, { it.text(R.id.email2, " JAN@example.be") }),
            Triple(R.string.registerError2, { it.text(R.id.txtVoornaam, "J ") }, { it.text(R.id.txtVoornaam, "Jan") }),
            Triple(R.string.registerError3, { it.text(R.id.txtFamilienaam, "") }, { it.text(R.id.txtFamilienaam, "Peeters") }),
            Triple(R.string.registerError4, { it.spinner(R.id.spnCountry, 0) }, { it.spinner(R.id.spnCountry, 1) }),
            Triple(R.string.noSex, { it.spinner(R.id.spnSex, 0) }, { it.spinner(R.id.spnSex, 3) }),
            Triple(R.string.errorPostal, { it.text(R.id.postal_code, " 327 ") }, { it.text(R.id.postal_code, "3271") }),
            Triple(R.string.birthYearError, { it.text(R.id.birthyear, "85") }, {}),
            Triple(R.string.birthYearError, { it.text(R.id.birthyear, "19-5") }, {}),
            Triple(R.string.birthNotRealistic, { it.text(R.id.birthyear, "1899") }, {}),
            Triple(R.string.birthNotRealistic, { it.text(R.id.birthyear, lastYear) }, { it.text(R.id.birthyear, "1900") }),
            Triple(R.string.pwTooShort, { it.text(R.id.password, " wandel ") }, { it.text(R.id.password, "wandelen123") }),
            Triple(R.string.pwordNotEqual, { it.text(R.id.password2, "wandelen124") }, { it.text(R.id.password2, "wandelen123") }),
            Triple(R.string.registerError6, { it.check(R.id.tosCheckBox, false) }, { it.check(R.id.tosCheckBox, true) }),
            Triple(R.string.registerError7, { it.check(R.id.privacyCheckBox, false) }, { it.check(R.id.privacyCheckBox, true) }),
        )
        // Each click must show exactly the expected error, read and closed by message.
        for ((error, mistake, mend) in checks) {
            mistake(register)
            register.findViewById<Button>(R.id.email_sign_in_button).performClick()
            assertEquals(context.getString(error), message())
            mend(register)
        }
        // None of the failed clicks created an account.
        assertTrue(server.users.isEmpty())
        register.findViewById<Button>(R.id.email_sign_in_button).performClick()
        assertEquals(context.getString(R.string.registerOk), message())
        // Spinner position 3 is stored as sex "x", and the mended birth year 1900 is kept.
        assertEquals(listOf("jan@example.be", "x", "1900"), server.users.single().let { listOf(it.email, it.sex, it.birthYear.toString()) })
    }

    @Test
    fun resetPasswordFromTheLoginScreen() {
        register(launch(RegisterActivity::class.java), "jan@example.be", "wandelen123")
        // Closes the registerOk dialog so that later message calls read the reset screen's
        // dialogs.
        message()
        val oldPassword = server.users.single().password

        val login = launch(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.textViewLink2).performClick()
        val reset = next(login, PasswordActivity::class.java)
        val send = reset.findViewById<EditText>(R.id.email)
        fun ask(email: String): String {
            send.setText(email)
            (send.parent as android.view.ViewGroup).touchables.filterIsInstance<Button>().single().performClick()
            return message()
        }
        // A malformed address is refused before any mail; the only mail is still the registration
        // one.
        assertEquals(context.getString(R.string.registerError1), ask("jan@"))
        assertEquals(1, server.mails.size)
        assertEquals(context.getString(R.string.passwordNoAccount), ask("piet@example.be"))
        server.stop()
        // An unreachable service gives passwordNoInternet.
        assertEquals(context.getString(R.string.passwordNoInternet), ask("jan@example.be"))
        server.start()
        // The address is trimmed and lowercased; the service's reply names it, and the screen
        // finishes.
        assertEquals("A new password was sent to jan@example.be.", ask(" Jan@Example.be"))
        assertTrue(reset.isFinishing)
        assertEquals(listOf("jan@example.be", "Je nieuwe wachtwoord"), server.mails.last().let { listOf(it.to, it.subject) })
        // The reset really changed the password stored for the account.
        assertTrue(server.users.single().password != oldPassword)
    }

    /** Test helper: the message the app shows (its one-button dialog), read and closed with its button. */
    private fun message(): String {
        // Waits until the latest dialog is showing and has the one-button message view, which
        // skips other dialogs such as a loader.
        val dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.messageOneButtonDialog) != null } }
        val text = dialog.findViewById<TextView>(R.id.messageOneButtonDialog).text.toString()
        // Closing the dialog makes isShowing false, so the next call cannot read the same message
        // again.
        dialog.findViewById<Button>(R.id.buttonOneButtonDialog).performClick()
        return text
    }

    /**
     * Switches the default network on or off; with it off the app reports no internet, as the
     * tests above show.
     */
    private fun online(on: Boolean) =
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(on)

    private fun Activity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun Activity.spinner(id: Int, position: Int) = findViewById<Spinner>(id).setSelection(position)
    private fun Activity.check(id: Int, on: Boolean) { findViewById<CheckBox>(id).isChecked = on }

    /** Test helper: the register form filled in as a user does; [email] null keeps what a social sign-in filled in. */
    private fun fill(register: Activity, email: String?, password: String) {
        // Fills both the e-mail field and its confirmation email2.
        email?.let { register.text(R.id.email, it); register.text(R.id.email2, it) }
        register.text(R.id.txtVoornaam, "Jan")
        register.text(R.id.txtFamilienaam, "Peeters")
        // Spinner position 0 is refused by the form (registerError4, noSex), so position 1 is a
        // valid choice.
        register.spinner(R.id.spnCountry, 1)
        register.spinner(R.id.spnSex, 1)
        register.text(R.id.postal_code, "3271")
        register.text(R.id.birthyear, "1985")
        register.text(R.id.password, password)
        register.text(R.id.password2, password)
        register.check(R.id.tosCheckBox, true)
        register.check(R.id.privacyCheckBox, true)
    }

    private fun register(register: Activity, email: String?, password: String) {
        fill(register, email, password)
        register.findViewById<Button>(R.id.email_sign_in_button).performClick()
    }

    /** Test helper: the token Facebook's sign-in gives this app for the user with id 10215. */
    private fun facebookToken() = AccessToken("token-10215", FacebookSdk.getApplicationId(), "10215",
        listOf("email", "public_profile"), null, null, null, null, null, null)

    /** Test helper: Facebook's answer to the app's Graph "me" request, handed to its callback as the SDK does. */
    private fun answerGraphMe() {
        // Waits for the "me" request asking for exactly these fields.
        val me = waitFor { HeldGraphRequests.held.lastOrNull { it.graphPath == "me" && it.parameters.getString("fields") == "last_name,first_name,email" } }
        // Cleared so that a later login waits for a fresh request, not this one.
        HeldGraphRequests.held.clear()
        // The mixed-case e-mail checks that the app lowercases it.
        val answer = JSONObject(mapOf("id" to "10215", "email" to "An.Smet@example.be", "first_name" to "An", "last_name" to "Smet"))
        // The callback is called directly with a response built from the JSON, since the request
        // itself never runs.
        me.callback!!.onCompleted(GraphResponse(me, null, answer.toString(), answer))
    }

    /** Test helper: the account Google's sign-in activity parcels into its result. */
    private fun googleAccount(id: String, email: String, givenName: String, familyName: String): GoogleSignInAccount {
        // Builds the account in the parcel format its CREATOR reads, so that the result carries a
        // real GoogleSignInAccount.
        val parcel = Parcel.obtain()
        val header = SafeParcelWriter.beginObjectHeader(parcel)
        SafeParcelWriter.writeInt(parcel, 1, 3)
        SafeParcelWriter.writeString(parcel, 2, id, false)
        SafeParcelWriter.writeString(parcel, 4, email, false)
        SafeParcelWriter.writeString(parcel, 9, id, false)
        SafeParcelWriter.writeTypedList(parcel, 10, listOf(Scope("email"), Scope("profile")), false)
        SafeParcelWriter.writeString(parcel, 11, givenName, false)
        SafeParcelWriter.writeString(parcel, 12, familyName, false)
        SafeParcelWriter.finishObjectHeader(parcel, header)
        // Rewinds the parcel so that createFromParcel starts at the header; the parcel is recycled
        // once read.
        parcel.setDataPosition(0)
        return GoogleSignInAccount.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    /**
     * The Google button is picked by its text among the touchable buttons of the login root view.
     */
    private fun googleButton(login: Activity): Button =
        login.findViewById<android.view.ViewGroup>(R.id.rootLoginScreen).touchables.filterIsInstance<Button>().single { it.text == "Log in with Google" }

    /**
     * Test helper: Facebook's Graph servers can't be reached here, so the Graph requests the app
     * starts are held (not sent) for the test to answer; every other AsyncTask runs as usual.
     */
    @Implements(AsyncTask::class)
    class HeldGraphRequests<P, G, R> : ShadowPausedAsyncTask<P, G, R>() {
        /**
         * The real AsyncTask behind this shadow, checked to see whether it is a Graph task.
         */
        @RealObject private lateinit var task: AsyncTask<P, G, R>

        @Implementation
        override fun executeOnExecutor(exec: Executor, vararg params: P): AsyncTask<P, G, R> {
            // Any task that is not a GraphRequestAsyncTask runs as usual through the parent
            // shadow.
            val graph = task as? GraphRequestAsyncTask ?: return super.executeOnExecutor(exec, *params)
            // The Graph requests are kept and the task is returned unexecuted, so its callbacks
            // only run when answerGraphMe calls them.
            held.addAll(graph.requests)
            return task
        }

        /**
         * held lives in the companion, so it is shared by every shadow instance; answerGraphMe
         * clears it after each answer.
         */
        companion object { val held = ArrayList<GraphRequest>() }
    }
}
