package be.misano

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import be.misano.standin.StandInServer
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Test helper: the main looper run until [done] gives a value, while the app's background tasks
 * (which sleep a few seconds before they call the server) go on in their threads.
 */
fun <T> waitFor(seconds: Int = 30, done: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        done()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < end) { "gave up waiting" }
        Thread.sleep(50)
    }
}

/** Test helper: starts [screen] as Android does and returns it once created, started and resumed. */
fun <A : Activity> launch(screen: Class<A>, intent: Intent? = null): A =
    Robolectric.buildActivity(screen, intent ?: Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen))
        .setup().visible().get()

/** Test helper: the next screen [from] started, launched as Android would. */
@Suppress("UNCHECKED_CAST")
fun <A : Activity> next(from: Activity, screen: Class<A>): A {
    val intent = waitFor { shadowOf(from).nextStartedActivity }
    check(intent.component!!.className == screen.name) { "started ${intent.component!!.className}" }
    return launch(screen, intent)
}

/**
 * Test helper: a user as one becomes one: registers on the login screen's register page, clicks
 * the activation mail's link (the stand-in server's [StandInServer.activate]) and logs in; returns
 * the home screen.
 */
fun signedIn(server: StandInServer, email: String = "an@example.be", password: String = "wandelen123"): BottomNavigationActivity {
    val register = launch(RegisterActivity::class.java)
    register.findViewById<EditText>(R.id.email).setText(email)
    register.findViewById<EditText>(R.id.email2).setText(email)
    register.findViewById<EditText>(R.id.txtVoornaam).setText("An")
    register.findViewById<EditText>(R.id.txtFamilienaam).setText("Peeters")
    register.findViewById<Spinner>(R.id.spnCountry).setSelection(1)
    register.findViewById<Spinner>(R.id.spnSex).setSelection(2)
    register.findViewById<EditText>(R.id.postal_code).setText("3271")
    register.findViewById<EditText>(R.id.birthyear).setText("1985")
    register.findViewById<EditText>(R.id.password).setText(password)
    register.findViewById<EditText>(R.id.password2).setText(password)
    register.findViewById<CheckBox>(R.id.tosCheckBox).isChecked = true
    register.findViewById<CheckBox>(R.id.privacyCheckBox).isChecked = true
    register.findViewById<Button>(R.id.email_sign_in_button).performClick()
    // the confirmation comes once the app has put away the user it stored while registering
    val confirmation = waitFor { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.buttonOneButtonDialog) }
    confirmation.performClick()
    check(register.isFinishing)
    server.activate(email)

    val login = launch(LoginActivity::class.java)
    login.findViewById<EditText>(R.id.email).setText(email)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<Button>(R.id.email_sign_in_button).performClick()
    val home = next(login, BottomNavigationActivity::class.java)
    assertNotNull(home)
    return home
}
