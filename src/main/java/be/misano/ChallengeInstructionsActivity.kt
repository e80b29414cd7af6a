/*
 * Shows the instructions for one route in the user's active challenge group, then hands off to an
 * external navigation app or to NavigationActivity. onCreate resolves the user, the active group
 * and the route from the ROUTEID extra and stores them in fields that toStart, openMap and
 * startNavigation read later. It hides the letter and picture sections when the route has no items
 * of the matching type. Starting a challenge runs a chain: GPS check, fine-location permission
 * request, an optional background-location prompt, then startNavigation, which opens the
 * navigation screen and finishes this one. When launched with showClose set to true, the start
 * button only closes the screen.
 */
package be.misano

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser

class ChallengeInstructionsActivity : AppCompatActivity() {
    private var user: MobileUser? = null
    private var title_help: TextView? = null
    private var description : TextView? = null
    private var text_help: TextView? = null
    private var item3: TextView? = null
    private var btnStartChallenge: Button? = null
    private var picture1 : TextView? = null
    private var picture2 : TextView? = null
    private var picture3 : ImageButton? = null
    private var picture4 : TextView? = null
    private var picture5 : TextView? = null
    private var letters1 : TextView? = null
    private var letters2 : TextView? = null
    private var letters3 : ImageView? = null
    private var letters4 : TextView? = null
    private var group: ChallengeGroup? = null
    private var toolBar: Toolbar? = null
    /**
     * Set from the showClose extra. When true, onCreate relabels the start button and openMap only
     * calls finish.
     */
    private var closeButton = false
    private var route: Challenge? = null
    private var iconChallenge1: ImageView? = null
    private var iconChallenge2: ImageView? = null
    private var iconChallenge3: ImageView? = null
    /**
     * Both flags start true. onCreate clears them when the route has no item with typeId 5
     * (pictures) or 10 (letters).
     */
    private var showPictures = true
    private var showLetters = true
    /**
     * Request codes sent with each permission request and matched in onRequestPermissionsResult.
     * They must stay different from each other.
     */
    private val PERMISSION_REQUEST_LOCATION = 4
    private val PERMISSION_REQUEST_BACKGROUND_LOCATION = 5

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_instructions)
        Helper.setPlayTheme(window,applicationContext)
        window.setBackgroundDrawable(resources.getDrawable(R.drawable.splash_background))
        toolBar = findViewById(R.id.toolBar)
        title_help = findViewById(R.id.help_title)
        description = findViewById(R.id.item2a)
        text_help = findViewById(R.id.help_txt)
        item3 = findViewById(R.id.item3)
        btnStartChallenge = findViewById(R.id.startChallenge)
        picture1 = findViewById(R.id.item11)
        picture2 = findViewById(R.id.item12)
        picture3 = findViewById(R.id.btnTest)
        picture4 = findViewById(R.id.item13)
        picture5 = findViewById(R.id.item14)
        letters1 = findViewById(R.id.item15a)
        letters2 = findViewById(R.id.item16aa)
        letters3 = findViewById(R.id.letterIconInst)
        letters4 = findViewById(R.id.item16bb)
        iconChallenge1 = findViewById(R.id.imgChallenge)
        iconChallenge2 = findViewById(R.id.imgChallenge2)
        iconChallenge3 = findViewById(R.id.imgChallenge3)
        val bundle = intent.extras
        // Callers must supply the ROUTEID extra. The non-null assertions here and on user, group
        // and route make onCreate throw if any of them is missing.
        val routeId = bundle!!.getInt("ROUTEID")
        closeButton = intent.getBooleanExtra("showClose", false)
        user = Helper.getUserData(applicationContext)
        group = Helper.getActiveChallenge(user!!.id, applicationContext)
        route = Helper.getRouteInChallengeGroup(group!!, routeId)
        if (closeButton == true) {
            btnStartChallenge?.setText(getString(R.string.closeHelp))
            btnStartChallenge?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cross, 0, 0, 0)
        }
        // Example: if every item has typeId 5, showPictures stays true and showLetters becomes
        // false, so only the letter views are hidden.
        if (route!!.items!!.any {it.typeId == 10} == false) {
            showLetters = false
        }
        if (route!!.items!!.any {it.typeId == 5} == false) {
            showPictures = false
        }
        // When both flags are true, no branch matches and every section stays visible.
        if (showPictures == false && showLetters == false) {
            hideLetters()
            hidePictures()
        } else if (showPictures == true && showLetters == false) {
            hideLetters()
        } else if (showPictures == false && showLetters == true) {
            hidePictures()
        }
        // Each status icon comes from the group's customIcons and id. The views are null-checked,
        // but group must already be non-null.
        iconChallenge1?.let {
            it.setImageBitmap(Helper.getIconChallengeStatus1(group!!.customIcons,group!!.id,applicationContext))
        }
        iconChallenge2?.let {
            it.setImageBitmap(Helper.getIconChallengeStatus2(group!!.customIcons,group!!.id,applicationContext))
        }
        iconChallenge3?.let {
            it.setImageBitmap(Helper.getIconChallengeStatus3(group!!.customIcons,group!!.id,applicationContext))
        }
        toolBar?.setTitle(route?.nameNl)
        title_help?.setText(getString(R.string.chInstructions))
        item3?.setText(route!!.startPoint)
        // descNl is parsed as HTML, so markup in the route description renders as styled text.
        description?.setText(Helper.fromHtml(route!!.descNl))

    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden views take no layout space. onCreate calls
     * this when the route has no typeId 10 items.
     */
    fun hideLetters () {
        letters1?.visibility = View.GONE
        letters2?.visibility = View.GONE
        letters3?.visibility = View.GONE
        letters4?.visibility = View.GONE
    }

    /**
     * Counterpart of hideLetters for the five picture views, called when the route has no typeId 5
     * items.
     */
    fun hidePictures () {
        picture1?.visibility = View.GONE
        picture2?.visibility = View.GONE
        picture3?.visibility = View.GONE
        picture4?.visibility = View.GONE
        picture5?.visibility = View.GONE
    }

    /**
     * Click handler that asks the user, through Helper.showInputToStart, which app should guide
     * them to the route's start coordinates. A buttonSource of "button1" picks the maps app; any
     * other value, including a null result, picks Waze.
     */
    fun toStart (v: View) {
        Helper.showInputToStart(this, true, true) {
            val buttonSource = it?.buttonSource
            val lat = route?.latitude.toString()
            val lon = route?.longitude.toString()
            if (buttonSource == "button1") {
                try {
                    val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=$lat,$lon")
                    )
                    // Pinning the exact activity makes startActivity throw
                    // ActivityNotFoundException when that app is not installed. The catch then
                    // opens the app's store page instead.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                    startActivity(intent)
                } catch(ex: ActivityNotFoundException) {
                    val uri = Uri.parse("market://details?id=com.google.android.apps.maps")
                    val unrestrictedIntent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(unrestrictedIntent)
                }
            } else {
                try {
                // start waze
                 val uri = "https://www.waze.com/ul?ll="+lat+","+lon+"&navigate=yes&zoom=15"
                 val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                 // setPackage limits the intent to Waze, so a missing app raises
                 // ActivityNotFoundException and the catch opens its store page.
                 intent.setPackage("com.waze")
                 startActivity(intent)
                } catch(ex: ActivityNotFoundException) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.waze"))
                    startActivity(intent)

                }
            }
        }
    }

    /**
     * Click handler for the start button. Outside close mode, it stops with a message when the GPS
     * provider is off, because navigation needs it.
     */
    fun openMap(v: View) {
        if (closeButton == true) {
            finish()
        } else {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Helper.showMessageOneButton(getString(R.string.noGPSOn), "OK", this,true,true)
            } else {
                // Runtime permission requests exist only from API 23, hence the check for a level
                // above 22. Older versions grant the permission at install time.
                if (Build.VERSION.SDK_INT > 22) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        startNavigation()
                    } else {
                        // permission not granted, we first request it
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_LOCATION)
                    }
                } else {
                    // before Marshmallow we already had access to the permission:
                    startNavigation()
                }
            }

        } // endif closeButton
    }

    /**
     * Hands the route's routedata and id to NavigationActivity, marked as coming from challenges
     * and not offline. The finish call removes this screen, so pressing back from navigation does
     * not return here.
     */
    private fun startNavigation () {
        var intent = Intent(this, NavigationActivity::class.java)
        val codeRoute = route!!.routedata
        intent.putExtra("fetchcodeRoute", codeRoute)
        intent.putExtra("source", "challenges")
        intent.putExtra("offline", false)
        intent.putExtra("ROUTEID", route!!.id)
        startActivity(intent)
        finish()
    }

    /**
     * Asks whether to grant background location. Yes sends a second permission request, handled
     * under PERMISSION_REQUEST_BACKGROUND_LOCATION. No starts navigation at once.
     */
    private fun askForBackgroundLocation() {
        val title = getString(R.string.accessBackgroundLocation)
        val yesLabel = getString(R.string.rtpJa)
        val noLabel = getString(R.string.rtpNee)
        Helper.showMessageTwoButtons(title, yesLabel, noLabel, this, false, true) {
            if (it == "button1") {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), PERMISSION_REQUEST_BACKGROUND_LOCATION)
            } else {
                startNavigation()
            }
        }
    }
    /**
     * Continues the permission chain that openMap starts.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            // An empty grantResults array means the request was cancelled. It is handled like a
            // denial: navError1 is shown and navigation does not start.
            PERMISSION_REQUEST_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Fine location is re-checked before asking for background access, which
                        // is requested only after foreground access is granted.
                        askForBackgroundLocation()
                    }
                } else {
                    val title = getString(R.string.navError1)
                    Helper.showMessageOneButton(title, "OK", this,true,true)
                }
                return
            }
            // Every outcome here, granted, denied or cancelled, leads to startNavigation, so
            // background location is optional for navigation.
            PERMISSION_REQUEST_BACKGROUND_LOCATION -> {
                if ((grantResults.isNotEmpty() && grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)) {
                    // if permission to background location is given
                    if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        startNavigation()
                    } else {
                        startNavigation()
                    }
                } else {
                    startNavigation()
                }
            }
        }
    }
}
