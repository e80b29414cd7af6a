/*
 * Signs a user in by email and password, Facebook or Google, and routes the outcome. onCreate
 * opens BottomNavigationActivity and finishes when getUserData returns non-null. Otherwise it
 * builds the Google client, registers a Facebook callback on the SDK's LoginButton (which loginFB
 * clicks programmatically), and wires the toolbar and links. Every path ends in login, which
 * passes credentials and a method tag to AsyncTasks.login and maps the returned result to an error
 * dialog, the registration screen or the main screen. The social paths store the profile in
 * otherUserData first, because login reads it when the result is PASS_TO_REGISTER.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Helper.Companion.getIntentForWebView
import be.misano.infrastructure.Helper.Companion.getUserData
import be.misano.infrastructure.Helper.Companion.isOnline
import be.misano.infrastructure.Helper.Companion.showMessageOneButton
import be.misano.infrastructure.MobileUser
import be.misano.infrastructure.ResultCode

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson

import java.util.Arrays
import java.util.Locale

/**
 * Holds the view references and sign-in clients that onCreate sets up and the click handlers and
 * activity-result callbacks use later.
 */
class LoginActivity : AppCompatActivity() {
    private var mailField: EditText? = null
    private var passwordField: EditText? = null
    private var textViewLogin: TextView? = null
    private var textViewPassword: TextView? = null
    private var toolBar: Toolbar? = null
    /**
     * Set by getFbData and loginWithGoogleAccount just before they call login. It stays null if
     * only the email path has run, and then PASS_TO_REGISTER shows a social-login error instead of
     * opening registration.
     */
    private var otherUserData: MobileUser? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Request code for the Google sign-in intent, matched in onActivityResult. Results with any
     * other code go to the Facebook callback manager instead.
     */
    private val rcSignIn = 9001
    private var fbLoginButton: Button? = null
    /**
     * Read permission set on the SDK button. onSuccess checks the granted permissions against the
     * same literal.
     */
    private val email = "email"
    private var loginButtonFbOriginal: LoginButton? = null
    /**
     * Created before registerCallback needs it. onActivityResult forwards non-Google results here,
     * and that is what makes the FacebookCallback below fire.
     */
    private var callbackManager: CallbackManager? = null
    private var loginButton:Button? = null
    private var rootLoginScreen: RelativeLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null user record skips the login screen: the main screen is started and this
        // activity is finished.
        if (getUserData(applicationContext)!=null){
            val intent = Intent(this, BottomNavigationActivity::class.java)
            startActivity(intent)
            finish()
        }

        setContentView(R.layout.activity_login)
        MobileAds.initialize(this) { }



        // requestEmail makes the account's email available, which loginWithGoogleAccount uses as
        // the login identifier.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()


        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        loginButtonFbOriginal = findViewById(R.id.login_buttonFbOriginal)
        loginButtonFbOriginal?.setReadPermissions(Arrays.asList(email))

        callbackManager = CallbackManager.Factory.create()

        fbLoginButton = findViewById(R.id.fb_login_button)


        loginButtonFbOriginal?.registerCallback(
            callbackManager!!,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {

                    // Both email and public_profile must be among the recently granted
                    // permissions. A missing permission, a cancel and an error all show the same
                    // facebookLoginError dialog.
                    if (loginResult.recentlyGrantedPermissions.contains("email")) {
                        if (loginResult.recentlyGrantedPermissions.contains("public_profile")) {
                            getFbData(loginResult.accessToken)
                        } else {
                            val text = getString(R.string.facebookLoginError)
                            showMessageOneButton(text,"OK",this@LoginActivity,true)
                        }
                    } else {
                        val text = getString(R.string.facebookLoginError)
                        showMessageOneButton(text,"OK",this@LoginActivity,true)
                    }
                }

                override fun onCancel() {
                    val text = getString(R.string.facebookLoginError)
                    showMessageOneButton(text,"OK",this@LoginActivity,true)
                }

                override fun onError(exception: FacebookException) {
                    val text = getString(R.string.facebookLoginError)
                    showMessageOneButton(text,"OK",this@LoginActivity,true)
                }
            }
        )






        // tool bar
        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = getString(R.string.app_name)
        toolBar?.inflateMenu(R.menu.menu_items_login)
        // Returns true for every item, so the click counts as handled even when the id matches
        // neither entry. Each entry opens its web view only when isOnline is true; otherwise a
        // no-internet dialog is shown.
        toolBar?.setOnMenuItemClickListener { menuItem ->
            val itemId = menuItem?.itemId
            if (itemId != null) {
                if (itemId == R.id.termsofuse) {
                    if (isOnline(applicationContext)) {
                        val urlData = getString(R.string.termsUrl)
                        val title = getString(R.string.webViewTitleTerms)
                        startActivity(getIntentForWebView(this,urlData,title))
                    } else {
                        val text = getString(R.string.noInternetButton)
                        val button = getString(R.string.OK)
                        showMessageOneButton(text, button,this,true)
                    }
                } else if (itemId == R.id.privacypolicy) {
                    if (isOnline(applicationContext)) {
                        val urlData = getString(R.string.privacyUrl)
                        val title = getString(R.string.startPrivacyPolicy)
                        startActivity(getIntentForWebView(this,urlData,title))
                    } else {
                        val text = getString(R.string.noInternetButton)
                        val button = getString(R.string.OK)
                        showMessageOneButton(text, button,this,true)
                    }
                }
            }

            true
        }

        mailField = findViewById(R.id.email)
        passwordField = findViewById(R.id.password)
        loginButton = findViewById(R.id.email_sign_in_button)
        rootLoginScreen = findViewById(R.id.rootLoginScreen)



        textViewLogin = findViewById(R.id.textViewLink1)
        textViewPassword = findViewById(R.id.textViewLink2)


        // Neither link finishes this activity, so pressing back from registration or password
        // recovery returns here.
        textViewLogin?.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }

        textViewPassword?.setOnClickListener {
            val intent = Intent(this, PasswordActivity::class.java)
            startActivity(intent)
        }



        // Sets the splash drawable as the window background behind the login layout.
        val backgroundImg = resources.getDrawable(R.drawable.splash_background)
        window.setBackgroundDrawable(backgroundImg)

    }


    /**
     * The View parameter gives it the click-handler signature. The mail is used exactly as typed
     * and only the password is trimmed. If a field is null, the nullable toString yields the text
     * "null".
     */
    fun actionLogin(v: View) {
        val mail = mailField?.text.toString()
        val password = passwordField?.text.toString().trim()
        val loaderText = getString(R.string.loginLogin)
        // "normal" is the method tag for email login. The password goes out unhashed, so
        // passwordIsHashed is false.
        login(mail,password,"normal",loaderText,false)
    }

    /**
     * The result is checked against the literals and ResultCode constants in order, and the first
     * match wins. Several different failures share the registerInvalidRequest message, and any
     * unrecognised result falls through to that message too.
     */
    private fun login(mail:String,password:String,loginMethod:String,loaderText:String,passwordIsHashed:Boolean){
        // loaderText is chosen by each caller to match its login method. This activity is passed
        // alongside the application context so the callback can show dialogs and start screens.
        AsyncTasks.login(mail, password, loginMethod,applicationContext,this,true,loaderText,passwordIsHashed){
                result-> run {

            if (result == ResultCode.INVALID_REQUEST){
                val error = getString(R.string.registerInvalidRequest)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == "notActivated"){
                val error = getString(R.string.notActivatedLink)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == "noOnlineDatabaseFound"){
                val error = getString(R.string.loginNoOnlineDb)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == "noUserFound"){
                val error = getString(R.string.logindatanotok)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == "invalidMail"){
                val error = getString(R.string.registerError1)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == ResultCode.INVALID_REQUEST){
                val error = getString(R.string.registerInvalidRequest)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == "noConnection"){
                val error = getString(R.string.loginNoInternet)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == "userDataNotSaved"){
                val error = getString(R.string.registerInvalidRequest)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == "invalidJson"){
                val error = getString(R.string.registerInvalidRequest)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == "noOfflineDatabaseFound"){
                val error = getString(R.string.loginDbError)
                showMessageOneButton(error,"OK",this,true)
            }
            else if (result == ResultCode.PASS_TO_REGISTER){
                // unknown social account: hand its data over to the registration screen
                if (otherUserData != null){
                    // The social profile is serialised with Gson under the "udata" extra for
                    // RegisterActivity. This screen is not finished, so back returns to it.
                    val intent = Intent(applicationContext, RegisterActivity::class.java)
                    val jsonDataUser = Gson().toJson(otherUserData)
                    intent.putExtra("udata",jsonDataUser)
                    startActivity(intent)
                }
                else{
                    var textError = ""
                    // Only the "fb" tag gets the Facebook text. Any other tag, including "normal",
                    // gets the Google text.
                    if (loginMethod== "fb"){
                        textError = getString(R.string.facebookLoginError)
                    }
                    else{
                        textError = getString(R.string.googleLoginError)
                    }
                    showMessageOneButton(textError,"OK",this,true)

                }

            }
            else if (result == "loginOK"){
                // Finishing on success removes the login screen from the back stack.
                val intent = Intent(this, BottomNavigationActivity::class.java)
                startActivity(intent)
                finish()
            }
            else {
                val error = getString(R.string.registerInvalidRequest)
                showMessageOneButton(error,"OK",this,true)
            }
        }

        }
    }

    /**
     * Behaves like the toolbar's terms entry, for use as a click handler.
     */
    fun openTerms(v:View){
        if (isOnline(applicationContext)){
            val urlData = getString(R.string.termsUrl)
            val title = getString(R.string.webViewTitleTerms)
            startActivity(getIntentForWebView(this,urlData,title))
        }
        else{
            val text = getString(R.string.noInternetButton)
            val button = getString(R.string.OK)
            showMessageOneButton(text, button,this,true)
        }

    }


   fun loginGoogle(v:View){
       // A cached Google account is reused without showing any UI. Otherwise the sign-in intent is
       // launched and its result arrives in onActivityResult under rcSignIn.
       val account = GoogleSignIn.getLastSignedInAccount(this)

       if (account != null)
           loginWithGoogleAccount(account)
       else {
           val signInIntent =  mGoogleSignInClient!!.signInIntent
           startActivityForResult(signInIntent, rcSignIn)
       }
    }

    fun loginFB(v:View){
        val accessToken = AccessToken.getCurrentAccessToken()
        // A current, unexpired token skips the UI. getFbData logs out after every attempt, so the
        // next call normally finds no token and goes through the button.
        if (accessToken != null && !accessToken.isExpired) {

            getFbData(accessToken)
        }
        else
            // start the login flow through the SDK's own button
            loginButtonFbOriginal?.performClick()




    }

    /**
     * Asks the Graph "me" endpoint for the fields that the callback reads. The callback runs after
     * executeAsync completes. A null jsonObject (via !!) or a missing field (getString throws)
     * lands in the catch, which logs out and shows the Facebook error. The Facebook id serves as
     * both the stored login token and the password argument to login.
     */
    fun getFbData(token: AccessToken){
        val request = GraphRequest.newMeRequest(token) { jsonObject, response ->
            try {
                val loginToken = jsonObject!!.getString("id")
                val email = jsonObject.getString("email")
                val fName = jsonObject.getString("first_name")
                val lName = jsonObject.getString("last_name")

                otherUserData = MobileUser(0, lName, fName, "", email, "", 0L, 0, 0, 0, "", 0,
                    "fb", "none", loginToken, "none", 0L, 0L, 0L, "", 0, "", "none", "none", 0)

                // Clears the SDK session so later attempts start from scratch, whatever the server
                // replies.
                LoginManager.getInstance().logOut()
                val loaderText = getString(R.string.loginWithFacebook)


                login(email.lowercase(Locale.ROOT),loginToken,"fb",loaderText,false)
            } catch (e: Exception) {
                LoginManager.getInstance().logOut()
                val text = getString(R.string.facebookLoginError)
                showMessageOneButton(text,"OK",this,true)
            }
        }
        // This list must match the keys read in the callback. Dropping one makes getString throw
        // and sends every attempt to the error dialog.
        val parameters = Bundle()
        parameters.putString(
            "fields",
            "last_name,first_name,email"
        )
        request.parameters = parameters
        request.executeAsync()
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)



        // Only rcSignIn is treated as Google. Everything else, including codes from other screens,
        // goes to the Facebook callback manager.
        if (requestCode == rcSignIn) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
        else
            callbackManager!!.onActivityResult(requestCode, resultCode, data)



    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in fails or is cancelled. The broad catch
            // turns that, and any other exception, into the Google error dialog.
            val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
            loginWithGoogleAccount(account)
        } catch (e: Exception) {
            val text = getString(R.string.googleLoginError)
            showMessageOneButton(text,"OK",this,true)
        }
    }

    private fun loginWithGoogleAccount(account:GoogleSignInAccount?){
        try{
            // Only a null account throws here, via !!. A missing email or name turns into the text
            // "null" through toString rather than failing.
            val email = account!!.email.toString()
            val firstname = account.givenName.toString()
            val lastname = account.familyName.toString()
            val loginToken = account.id.toString()


            otherUserData = MobileUser(0, lastname, firstname, "", email, "", 0L, 0, 0, 0, "", 0,
                "google", "none", "none", loginToken, 0L, 0L, 0L, "", 0, "", "none", "none", 0)

            // Signing the client out means a later loginGoogle no longer finds a last signed-in
            // account, so it shows the sign-in UI again.
            mGoogleSignInClient!!.signOut()
            val loaderText = getString(R.string.loginWithGoogle)
            // Uses the same Locale.ROOT lowercasing as the Facebook path, and the Google account
            // id serves as the password argument.
            login(email.lowercase(Locale.ROOT),loginToken,"google",loaderText,false)
        }
        catch (e:Exception){
            val text = getString(R.string.googleLoginError)
            showMessageOneButton(text,"OK",applicationContext,true)
        }
    }


}
