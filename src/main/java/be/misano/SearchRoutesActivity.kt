/*
 * Lets the user search suggested routes by keyword, by a place picked on another screen, or by the
 * device's GPS fix, each filtered by a distance range chosen on a range seek bar. On create, it
 * loads all suggested routes and reads their minimum and maximum from the local database to set
 * the bar's bounds. Each search path builds a SearchPlace and passes it to searchRoutes, which
 * opens the results screen or asks the user to change filters. The GPS path may first request the
 * location permission, then starts location updates; the callback stops them once a fix is
 * accurate enough. A banner ad is shown on every start unless the user has a subscription.
 */
package be.misano

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.SearchPlace

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsManager

import java.lang.ref.WeakReference

class SearchRoutesActivity : AppCompatActivity(){

    private var keywordEditText: EditText? = null
    private var choosePlace: TextView? = null
    /**
     * Shows the chosen range and is rewritten both when the seek bar moves and when the route
     * bounds load.
     */
    var searchDistanceLabel: TextView? = null
    private var toolBar: Toolbar? = null
    private var loaderDialog: Dialog? = null
    private var adView: AdView? = null
    private var adContainer: RelativeLayout? = null


    private val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    /**
     * Returns an adaptive banner size for the container's width in dp. If the ad view has no width
     * yet, the full screen width is used instead. For example, 1080 px at density 2.75 gives 392
     * dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = adView?.width?.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels?.div(density))?.toInt()!!
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Builds a fresh AdView on every call and puts it in an emptied container, so repeated starts
     * never stack banners. The size must be set before loadAd runs.
     */
    fun showAd() {
        adContainer?.removeAllViews()

        adView = null
        adView = AdView(this)

        adContainer?.addView(adView)

        adView?.adListener = object : AdListener() {
            override fun onAdLoaded() {

                // Fades the banner in over one second once it has loaded.
                val anim: AlphaAnimation = AlphaAnimation(0.0f, 1.0f)
                anim.duration = 1000.toLong()
                adView?.startAnimation(anim)

            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                hideAd()
            }

            override fun onAdOpened() {}

            override fun onAdClicked() {}

            override fun onAdClosed() {}
        }


        adContainer?.visibility = View.VISIBLE
        adView?.adUnitId = AD_UNIT_ID

        adView?.setAdSize(getAdSize())


        val adRequest = AdRequest.Builder().build()

        adView?.loadAd(adRequest);
    }

    /**
     * Empties and collapses the container so it takes no space. showAd can refill it later.
     */
    fun hideAd() {

        adView?.visibility = View.GONE
        adContainer?.removeAllViews()
        adContainer?.visibility = View.GONE

    }

    /**
     * Runs on every start, so buying or losing a subscription takes effect the next time the
     * screen becomes visible.
     */
    override fun onStart() {
        super.onStart()
        if(Helper.hasSubscription(applicationContext)) {
            hideAd()
        } else {
            showAd()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_routes)

        adContainer = findViewById(R.id.adContainer)


        // Opens the database that holds the suggested routes. The bounds are read from it after
        // they are fetched.
        routesDb = DbHelper(applicationContext, "SavedRoutes")

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = intent.getStringExtra("title")

        choosePlace = findViewById(R.id.searchPlace)
        keywordEditText = findViewById(R.id.trefwoord)

        // Focusing the keyword field clears any picked place, so only one search input is active
        // at a time.
        keywordEditText?.setOnFocusChangeListener { _, b ->
            if(b) {
                choosePlace?.text = ""
                placeToSearch = null
            }
        }

        // Keeps the soft keyboard from opening when the place field gets focus. On older APIs, the
        // text is made selectable instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            choosePlace?.showSoftInputOnFocus = false
        } else {
            choosePlace?.setTextIsSelectable(true)
        }

        window.setBackgroundDrawable(resources.getDrawable(R.drawable.splash_background))

        searchDistanceLabel = findViewById(R.id.searchDistanceChosen)


        rangeBar = findViewById(R.id.rangeSeekbar3)
        // Stores the dragged bounds as whole kilometres. These values are what searchRoutes sends.
        rangeBar?.setOnRangeSeekbarChangeListener { minValue: Number, maxValue: Number ->
            minKm = minValue.toInt()
            maxKm = maxValue.toInt()
            if(searchDistanceLabel != null) {
                searchDistanceLabel!!.text = String.format(getString(R.string.chosenDistance), minKm.toString(), maxKm.toString())
            }
            clearFocusInput()
        }

        // Fetches all suggested routes. A failure ends the screen with a message: an offline
        // message if there is no connection, otherwise a generic fetch error.
        AsyncTasks.getAllSuggestedRoutes(applicationContext, this, getString(
            R.string.getSuggestedRoutes
        )) { isOk ->
            if(!isOk) {
                val isOnline = Helper.isOnline(applicationContext)
                if(!isOnline) {
                    Helper.showMessageOneButtonWithCallback(getString(R.string.onlineSug), "OK", this, false) {
                        finish()
                    }
                    // Returns only from this callback, so the generic error below is not shown as
                    // well.
                    return@getAllSuggestedRoutes
                }
            }


            if(!isOk) {
                Helper.showMessageOneButtonWithCallback(getString(R.string.errorRouteFetch), "OK", this, false) {
                    finish()
                }
            } else {
                routesDb!!.openOrCreateDb()
                val results = routesDb!!.minMaxSuggestedRoutes
                routesDb!!.close()
                // Uses the last entry as the lower bound and the first as the upper bound, widened
                // by one km on each side and clamped at zero below. For example, 3 and 27 give a
                // range of 2 to 28, and 0 and 27 give 0 to 28.
                minKm =  if(results.last() >= 1) results.last() - 1 else 0
                maxKm =  results.first() + 1

                rangeBar?.setMaxValue(maxKm)
                rangeBar?.setMinValue(minKm)
                if(searchDistanceLabel != null) {
                    searchDistanceLabel!!.text = String.format(getString(R.string.chosenDistance), minKm.toString(), maxKm.toString())
                }
            }

        }

    }

    /**
     * Does nothing unless the keyword field has focus. It then drops the focus and toggles the
     * soft keyboard the field may have opened.
     */
    fun clearFocusInput() {
        val hasFocus = keywordEditText?.hasFocus()
        if(hasFocus!!) {
            keywordEditText?.clearFocus()
            val imm: InputMethodManager? = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
    }

    /**
     * Clears the keyword so the picked place will be used. Code 1000 is the one onActivityResult
     * checks for.
     */
    fun searchPlace(v: View) {
        clearFocusInput()
        keywordEditText?.setText("")
        val intent = Intent(this, SearchPlaceActivity::class.java)
        startActivityForResult(intent, 1000)
    }


    fun actionSearchLocation(v: View) {
        clearFocusInput()

        // On API 23 and up, location permission is checked at run time. Code 4 matches the branch
        // in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if(PermissionsManager.areLocationPermissionsGranted(applicationContext)) {
                startLookingForLocation()
            } else {
                Helper.showMessageOneButtonWithCallback(getString(
                    R.string.askGpsPermission
                ), "OK", this, false) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 4)
                }
            }
        } else {
            startLookingForLocation()
        }

    }

    /**
     * Refuses to start when the GPS provider is off and tells the user. Otherwise it starts
     * location updates.
     */
    fun startLookingForLocation() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled: Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!enabled) {
            Helper.showMessageOneButton(getString(
                R.string.noGPSOn
            ), "OK", this, true)
            return
        }

        initLocationEngine()
    }

    /**
     * Kept as one instance so that the same object can be passed both to requestLocationUpdates
     * and to removeLocationUpdates.
     */
    private val callback: LocationChangeListeningActivityLocationCallback =
        LocationChangeListeningActivityLocationCallback(this)

    private var locationEngine: LocationEngine? = null

    /**
     * Set by onActivityResult and cleared when the keyword field gains focus.
     */
    private var placeToSearch: SearchPlace? = null

    /**
     * Requests high-accuracy updates about once a second with no minimum movement. A loader stays
     * open until the callback gets a fix accurate enough.
     */
    private fun initLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(this)

        val request: LocationEngineRequest = LocationEngineRequest.Builder(1000)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .setDisplacement(0f)
            .build()

        loaderDialog = Dialog(this, R.style.LoaderDialog)
        Helper.showLoader(getString(R.string.getLocation), loaderDialog!!)

        // Updates start two seconds after the loader appears. Any exception from the request is
        // ignored.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                locationEngine?.requestLocationUpdates(
                    request,
                    callback,
                    mainLooper
                )
            }catch(e: Exception) {

            }
        }, 2000)
    }

    /**
     * Reaches the activity only through a weak reference and does nothing once it has been
     * cleared.
     */
    inner class LocationChangeListeningActivityLocationCallback constructor(activity: SearchRoutesActivity) :
        LocationEngineCallback<LocationEngineResult> {
        private val activityWeakReference: WeakReference<SearchRoutesActivity>

        /**
         * The LocationEngineCallback interface's method which fires when the device's location has changed.
         *
         * @param result the LocationEngineResult object which has the last known location within it.
         */
        override fun onSuccess(result: LocationEngineResult?) {
            val activity: SearchRoutesActivity? = activityWeakReference.get()
            if (activity != null) {
                // Takes the last location in the result. Fixes with accuracy of 30 m or worse are
                // ignored, and the loader stays open while later updates arrive.
                val location: Location? = result?.getLocations()?.last()
                if(location != null && location.accuracy < 30) {
                    activity.loaderDialog?.dismiss()
                    activity.loaderDialog = null
                    if(activity.locationEngine != null) {
                        // Stops updates right away so that a second accurate fix cannot start
                        // another search.
                        activity.locationEngine?.removeLocationUpdates(activity.callback)
                    }


                    // Sent with the name "location", the same shape actionSearch uses for a picked
                    // place, so the search uses the coordinates.
                    val place = SearchPlace()
                    place.postcode = ""
                    place.name = "location"
                    place.lat = location.latitude
                    place.lng = location.longitude


                    activity.searchRoutes(place)
                }
            }
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location can not be captured
         *
         * @param exception the exception
         */
        override fun onFailure(exception: Exception) {
            return
        }

        init {
            activityWeakReference = WeakReference(activity)
        }
    }

    /**
     * Typed text takes precedence over a picked place. With neither one, the user is shown a
     * message and nothing is searched.
     */
    fun actionSearch(v: View) {
        clearFocusInput()
        val query = keywordEditText?.text.toString()

        val trimmed = query.trim()

        if(trimmed.isEmpty() && placeToSearch == null) {
            Helper.showMessageOneButton(
                getString(
                    R.string.noSearchParameters
                ), "OK", this, true
            )
            return
        }

        if(trimmed.length > 0) {
            val searchPlace = SearchPlace()
            searchPlace.postcode = ""
            searchPlace.name = trimmed
            // Zero coordinates go with a keyword search. The name carries the query.
            searchPlace.lat = 0.0
            searchPlace.lng = 0.0

            searchRoutes(searchPlace)
        } else if(placeToSearch != null) {
            val searchPlace = SearchPlace()
            searchPlace.postcode = ""
            searchPlace.name = "location"
            searchPlace.lat = placeToSearch!!.lat
            searchPlace.lng = placeToSearch!!.lng

            searchRoutes(searchPlace)
        }
    }

    var routesDb: DbHelper? = null

    var rangeBar: CrystalRangeSeekbar? = null

    /**
     * Defaults used until the suggested-route bounds load or the seek bar moves.
     */
    var minKm = 0
    var maxKm = 50

    /**
     * Sends the current kilometre range, the place and the app language. A non-empty result is
     * passed as JSON to the results screen, with the count in its title, for example "(5)".
     */
    fun searchRoutes(searchPlace: SearchPlace) {

        val language: String = Helper.getLanguage(applicationContext)


        AsyncTasks.searchForSuggestedRoutes(minKm, maxKm, searchPlace,  language, applicationContext, this,  true, getString(
            R.string.routes_zoeken
        )) {

            if (it.isNotEmpty()) {
                val intent = Intent(this, SuggestedRoutesActivity::class.java)
                intent.putExtra("title", getString(R.string.overviewHike) + " (" + it.size + ")")
                intent.putExtra("routes", Gson().toJson(it))
                startActivity(intent)
            } else {
                Helper.showMessageOneButton(
                    getString(
                        R.string.updateFilters
                    ), "OK", this, true
                )
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only the result of the place picker. A picker closed without data leaves the
        // current choice in place.
        if(requestCode == 1000 && data != null) {
            val place: SearchPlace = Gson().fromJson(data.getStringExtra("place"), SearchPlace::class.java)
            placeToSearch = place
            // Shows the picked place as its name followed by its postcode in parentheses.
            choosePlace?.text = place.name + " (" + place.postcode + ")"
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when(requestCode) {
            4 -> {
                if(grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                    // Checks the permission again before starting the GPS search, because the
                    // dialog's first result alone is not used.
                    if (ContextCompat.checkSelfPermission(this@SearchRoutesActivity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                        startLookingForLocation()
                    }
                } else {
                    // Explains that location access is needed when the user denies it or the
                    // result is empty.
                    Helper.showMessageOneButton(
                        getString(
                            R.string.accesLocationRoutes
                        ), "OK", this, true
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops location updates so the engine no longer calls back after the screen is gone; a
        // request still waiting to start then finds no engine.
        locationEngine?.removeLocationUpdates(callback)
        locationEngine = null
    }
}
