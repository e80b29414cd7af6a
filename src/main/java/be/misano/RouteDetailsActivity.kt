/*
 * Shows one hiking route on a Mapbox map and offers actions on it: saving, sharing, elevation
 * profile, offline map download, route planner, node list, directions to the start and
 * turn-by-turn navigation. onCreate gets the route in one of two ways. With routeId 0 it reads
 * Gson JSON from the intent; otherwise it loads the route from the SavedRoutes database. It then
 * passes the route's fetchcode to AsyncTasks.getNetworkDataWithSegments with a FetchResultHandler.
 * The drawing methods need the lateinit annotation managers to be assigned first, or Kotlin throws
 * UninitializedPropertyAccessException. Paid features first check Helper.hasSubscription and open
 * NoSubscriptionActivity when it returns false. Navigation then passes through GPS, fine-location
 * and background-location checks (request codes 4 and 5) before an activity is launched.
 */
package be.misano

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.LocalSavedRoute
import be.misano.infrastructure.NetworkData
import be.misano.infrastructure.Node
import be.misano.infrastructure.SegmentBetweenNodes

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.module.http.HttpRequestUtil
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.utils.ColorUtils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class RouteDetailsActivity : AppCompatActivity() {

    /**
     * Copied from the "source" extra. The value "routeplanner" makes showOnMap close this screen
     * after opening the planner.
     */
    private var sourceActivity: String? =""
    /**
     * 0 means the route arrived as JSON in the intent and is not stored yet. Any other value is a
     * database id that onCreate reads.
     */
    private var routeId: Int = 0

    /**
     * Passed to Helper.routeHasUnsignedNodes in both navigation paths. Its result helps decide
     * whether a user without a subscription may navigate.
     */
    internal var addedSegments : MutableList<SegmentBetweenNodes> = mutableListOf()
    /**
     * Null until set outside this class. Its routeType ("nodes" or "track") picks the line colour
     * and blocks the planner and node list for tracks. downloadOffline and getElevationProfile use
     * !! on it.
     */
    internal var networkData : NetworkData? = null
    /**
     * addSelectedNode reads only its size. When it holds exactly one node, the node being added
     * gets the start marker.
     */
    internal var clickedNodes : MutableList<Node> = mutableListOf()
    /**
     * Returned to the caller under "OfflineDownload" when Back is pressed. It is false unless
     * other code sets it.
     */
    internal var routeDownloaded = false
    /**
     * Seeded from the "offline" extra. When true, onCreate swaps the download button for the
     * available indicator, and startNavigation asks whether to navigate offline or online.
     */
    internal var offlineAvailable = false
    /**
     * Null when the JSON extra is missing or the id is not found. onCreate then takes the
     * no-fetchcode path and closes the screen.
     */
    internal var route: LocalSavedRoute? = null
    /**
     * Opened and closed around each read, so it holds no open connection between calls.
     */
    private var routesDb: DbHelper? = null

    /**
     * Draws the route lines. It must be assigned before drawTrack runs.
     */
    internal lateinit var lineManagerTracks: LineManager

    /**
     * Holds the start and stop markers made by addSelectedNode. These are kept apart from the node
     * symbols stored on segments.
     */
    internal var betweenSymbols:  MutableList<Symbol> = mutableListOf()

    /**
     * Three managers keep node labels, start/stop markers and direction arrows on separate layers.
     * The sort keys set below order the symbols.
     */
    internal lateinit var  symbolManagerNodes: SymbolManager
    internal lateinit var  symbolManagerBetween: SymbolManager
    internal lateinit var symbolManagerDirections: SymbolManager

    internal lateinit var mapView: MapView
    private var adContainer: RelativeLayout? = null
    private var adView: AdView? = null
    /**
     * Assigned to every new AdView in showAd before loadAd is called.
     */
    private val AD_UNIT_ID = "YOUR_AD_UNIT_ID"

    internal var mapboxMapGeneral: MapboxMap? = null

    internal var txtDistanceRoute: TextView? = null
    internal var btnDownloadOfflineMaps: Button? = null
    internal var btnOfflineAvaliable: Button? = null
    internal var toolBar: Toolbar? = null
    internal var saveButton: ImageButton? = null

    /**
     * Computes an anchored adaptive banner size from the ad's width in dp. The width falls back to
     * the full screen when the view is not measured yet. Example: width 0 on a 1080 px screen at
     * density 2.625 gives 1080 / 2.625 = 411 dp.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            var adWidthPixels = adView?.width?.toFloat()
            // showAd has only just created the AdView and added it, so it has not been laid out.
            // Its width is therefore normally 0 here.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels!! / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Called from onStart, so the banner is rebuilt each time the screen becomes visible. Old
     * views are removed first so banners don't pile up in the container. The listener, ad unit id
     * and size are all set before loadAd, because the request uses them.
     */
    fun showAd() {
        adContainer?.removeAllViews()
        adView = null
        adView = AdView(this)
        adContainer?.addView(adView)
        adView?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                // Fades the banner in over one second, once content has actually arrived.
                val alpha = AlphaAnimation(0.0f, 1.0f)
                alpha.duration = 1000
                adView?.startAnimation(alpha)
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // A failed load collapses the container, so no empty strip stays above the map.
                hideAd()
            }

            override fun onAdOpened() {}

            override fun onAdClicked() {}

            override fun onAdClosed() {}
        })
        adContainer?.visibility = View.VISIBLE
        adView?.adUnitId = AD_UNIT_ID
        adView?.adSize = adSize
        val adRequest = AdRequest.Builder()
                .build()
        adView?.loadAd(adRequest)
    }

    /**
     * Hides the view and also empties and collapses the container, leaving no space reserved for
     * an ad.
     */
    fun hideAd() {
        adView?.visibility = View.GONE
        adContainer?.removeAllViews()
        adContainer?.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)

        // Mapbox Access token
        val MAPBOX_ACCESSTOKEN = "YOUR_MAPBOX_ACCESS_TOKEN"

        // Get a reference to the Mapbox singleton and initialize it with the access token
        Mapbox.getInstance(this, MAPBOX_ACCESSTOKEN)

        // Builds the HTTP client the Mapbox SDK uses for its network requests, with 30-second read
        // and write timeouts. The interceptor passes each request on unchanged.
        val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
        okHttpClientBuilder.addInterceptor { chain -> chain.proceed(chain.request()) }
        okHttpClientBuilder.readTimeout(30, TimeUnit.SECONDS)
        okHttpClientBuilder.writeTimeout(30, TimeUnit.SECONDS)
        HttpRequestUtil.setOkHttpClient(okHttpClientBuilder.build())

        // Sets the content view
        setContentView(R.layout.activity_route_details)

        // Layout lookups happen after setContentView, since findViewById returns null before the
        // layout is inflated.
        adContainer = findViewById(R.id.adContainer)

        // Gets a reference to the layout elements
        mapView = findViewById(R.id.mapView)
        txtDistanceRoute = findViewById(R.id.distanceRoute)
        btnDownloadOfflineMaps =  findViewById(R.id.downloadOffline)
        btnOfflineAvaliable = findViewById(R.id.offlineMapAvailable)
        saveButton = findViewById(R.id.ImageButtonListSave)

        // Initialize the Mapbox on create state
        mapView.onCreate(savedInstanceState)

        // Get the passed in variables
        routeId =  intent.getIntExtra("routeId", 0)
        // The "offline" extra marks a route whose offline map is already stored. The download
        // button then gives way to the indicator.
        offlineAvailable = intent.getBooleanExtra("offline", false)
        sourceActivity = intent.getStringExtra("source")
        // Mapbox.getInstance has already run above. The Mapbox SDK needs it before a MapView is
        // inflated.
        if(offlineAvailable){
            btnDownloadOfflineMaps?.visibility = View.GONE
            btnOfflineAvaliable?.visibility = View.VISIBLE
        }

        // Get the route details from the intent or from the database
        routesDb = DbHelper(applicationContext, "SavedRoutes")
        // An unsaved route comes in as JSON under "routeData", so the save button is shown. Gson
        // returns null for a null string, which leaves route null and leads to the fetchcode check
        // below.
        if(routeId == 0){
            val gson = Gson()
            val extras = intent.extras
            val routeJson =  extras?.getString("routeData")
            route = gson.fromJson(routeJson, LocalSavedRoute::class.java)
            saveButton?.visibility = View.VISIBLE
        }else{
            // One read with open and close around it. The !! relies on routesDb being assigned on
            // the line just above.
            routesDb!!.openOrCreateDb()
            route = routesDb!!.getLocalSavedRouteById(routeId)
            routesDb!!.close()
        }

        // Sets the details for the title
        toolBar = findViewById(R.id.toolBar)
        // A null route leaves the toolbar without a title until the fetchcode check closes the
        // screen.
        toolBar?.title = route?.name


        // Check the fetchcode
        if (route?.fetchcode == null) {
            // Without a fetchcode nothing can be loaded. The dialog's callback calls finish, so
            // the screen closes after the message.
            Helper.showMessageOneButtonWithCallback(getString(R.string.noValidFetchCode), "OK", this@RouteDetailsActivity, false) { finish() }
        }else
        {
            val fetchcode = route?.fetchcode
            // Loads the network data and segments in the background with a loading message.
            // FetchResultHandler gets the result.
            AsyncTasks.getNetworkDataWithSegments(fetchcode, applicationContext , this@RouteDetailsActivity,true, getString(R.string.rtpLoadMap), FetchResultHandler(this@RouteDetailsActivity))
        }
    }


    /**
     * Puts a labelled node marker on the map and records it on the segment, if one is given. It
     * then adds a start marker for the first clicked node, or a stop marker when the node is the
     * final node of the route's last segment. The node's coordinates are read with first() as
     * latitude and last() as longitude.
     */
    internal fun addSelectedNode(chosenNode: Node, segmentBetweenNodes: SegmentBetweenNodes?) {
        val symbolOptions = SymbolOptions()
                .withLatLng(LatLng(chosenNode.geometry.coordinates.first(), chosenNode.geometry.coordinates.last()))
                .withIconImage("nodeSelected")
                .withTextField(chosenNode.properties.label)
                .withTextColor("#22627b")
                .withTextFont(arrayOf("Roboto Bold", "Arial Unicode MS Regular"))
                .withTextSize(13.0f)
                .withTextOffset( arrayOf(0f, 0.15f))
                .withIconSize(1.05f)
                .withData(JsonPrimitive(chosenNode.properties.id)) // only works with Gson

        val symbol = symbolManagerNodes.create(symbolOptions)
        // Sort keys grow with symbol ids, so a node added later is drawn above earlier ones where
        // they overlap.
        symbol.symbolSortKey =  symbol.id.toFloat()

        // With a null segment the marker is only on the map. No segment keeps a reference to it.
        segmentBetweenNodes?.nodeSymbols?.add(symbol)

        // A size of 1 means this call handles the first clicked node. The start icon is shifted 25
        // px up so it sits above the node label.
        if (clickedNodes.size == 1) {
            val symbolOptions = SymbolOptions()
                    .withLatLng(LatLng(chosenNode.geometry.coordinates.first(), chosenNode.geometry.coordinates.last()))
                    .withIconImage("startRoute")
                    .withIconOffset( arrayOf(0f, -25f))
                    .withDraggable(false)
                    .withIconSize(0.9f)
                    .withData(JsonPrimitive(chosenNode.properties.id)) // only works with Gson

            val symbol = symbolManagerBetween.create(symbolOptions)
            // 3.6 keeps start and stop markers above the direction arrows, which get sort key 1 in
            // drawTrack.
            symbol.symbolSortKey = 3.6f
            betweenSymbols.add(symbol)
        } else {
            val nodeId = chosenNode.properties.id
            // Example: with segments A–B and B–C, only node C matches. It gets a stop icon shifted
            // 25 px down, so start and stop markers stay apart when a loop ends where it began.
            val lastNodeId = networkData?.segments?.last()?.nodes?.last()?.properties?.id
            if (nodeId == lastNodeId) {
                val symbolOptions = SymbolOptions()
                        .withLatLng(LatLng(chosenNode.geometry.coordinates.first(), chosenNode.geometry.coordinates.last()))
                        .withIconImage("stopRoute")
                        .withIconOffset( arrayOf(0f, +25f))
                        .withDraggable(false)
                        .withIconSize(0.9f)
                        .withData(JsonPrimitive(chosenNode.properties.id)) // only works with Gson

                val symbol = symbolManagerBetween.create(symbolOptions)
                symbol.symbolSortKey = 3.6f
                betweenSymbols.add(symbol)
            }
        }
    }

    /**
     * Draws one segment's polyline and keeps the Line on the segment. It then places one rotated
     * arrow symbol for each inline track and stores those symbols on the segment too.
     */
    internal fun drawTrack(track: SegmentBetweenNodes) {
        val lineWidth = 3f
        // Node-network routes are drawn in blue; any other routeType, including "track", is drawn
        // in purple.
        val lineColor = if (networkData?.routeType == "nodes") {
            Color.argb(255, 0, 162, 215)
        } else {
            Color.argb(255, 139, 45, 176)
        }

        // With a gap width of 2, Mapbox draws two 3-width strokes on either side of the path,
        // leaving a 2-wide gap along it.
        val lineOptions = LineOptions()
                .withLatLngs(track.track)
                .withLineColor(ColorUtils.colorToRgbaString(lineColor))
                .withLineGapWidth(2f)
                .withLineWidth(lineWidth)

        track.line = lineManagerTracks.create(lineOptions)

        // Each arrow is placed at its directionArrow location and rotated by its bearing. Sort key
        // 1 keeps arrows beneath the node and start/stop symbols.
        for (direction in track.inlineTracks) {
            val symbol = symbolManagerDirections.create(SymbolOptions()
                    .withLatLng(direction.directionArrow?.location)
                    .withIconImage("directionArrow")
                    .withIconSize(0.5f)
                    .withIconRotate(direction.directionArrow?.bearing?.toFloat())
                    .withDraggable(false))

            symbol.symbolSortKey = 1f
            track.directionSymbols.add(symbol)
        }
    }

    /**
     * Checks run in this order: subscription, saved route, Android version, Wi-Fi. Each failed
     * check shows a message and stops there. When all pass, the route bounds are computed in the
     * background and handed to OfflineMapsDownloadCallback.
     */
    fun downloadOffline(v: View) {
        if(!Helper.hasSubscription(applicationContext)){
            val noSub = Intent(this, NoSubscriptionActivity::class.java)
            noSub.putExtra("TITLESCREEN", getString(R.string.prTitle))
            noSub.putExtra("TITLE", getString(R.string.offlineSub1))
            noSub.putExtra("SUBTITLE", getString(R.string.offlineSub) )
            startActivity(noSub)
        }else{
            // Not possible for unsaved routes
            if(route != null && route!!.id == 0){
                Helper.showMessageOneButton(getString(R.string.noOfflineSuggested), getString(R.string.OK),this@RouteDetailsActivity, true)
                return
            }

            // Check android version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Helper.showMessageOneButton(getString(R.string.offlineErrorPlatform), getString(R.string.OK),this@RouteDetailsActivity, true)
                return
            }

            // Check connection -- no wifi
            if(!Helper.isOnlineWifi(applicationContext)){
                Helper.showMessageOneButton(getString(R.string.noWifiOfflineDownload), getString(R.string.OK),this@RouteDetailsActivity, true)
                return
            }

            // Get the bounds of the route for the offline download
            AsyncTasks.getBoundsForRoute(networkData!!.segments!!, applicationContext, this@RouteDetailsActivity, true, getString(R.string.startDownloadOffline), OfflineMapsDownloadCallback(this@RouteDetailsActivity))
        }
    }

    /**
     * Same gating as downloadOffline, except any online connection is accepted instead of Wi-Fi
     * only.
     */
    fun getElevation(v: View){
        if(!Helper.hasSubscription(applicationContext)){
            val noSub = Intent(this, NoSubscriptionActivity::class.java)
            noSub.putExtra("TITLESCREEN", getString(R.string.prTitle))
            noSub.putExtra("TITLE", getString(R.string.elevationTitle))
            noSub.putExtra("SUBTITLE", getString(R.string.elevationSubtitle))
            startActivity(noSub)
        }else{
            // Check android version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Helper.showMessageOneButton(getString(R.string.offlineErrorPlatform), getString(R.string.OK),this@RouteDetailsActivity, true)
                return
            }

            // Check connection
            if(!Helper.isOnline(applicationContext)){
                Helper.showMessageOneButton(getString(R.string.NoWifiElevation), getString(R.string.OK),this@RouteDetailsActivity, true)
                return
            }

            getElevationProfile()
        }
    }

    fun shareRoute(v: View){
        // Check connection
        if(!Helper.isOnline(applicationContext)){
            Helper.showMessageOneButton(getString(R.string.shareNotOnline), getString(R.string.OK),this@RouteDetailsActivity, true)
            return
        }

        // ShareDialogHandler receives the answer to the yes/no question.
        Helper.showMessageTwoButtons(getString(R.string.wantToShare), getString(R.string.rtpJa), getString(R.string.rtpNee),this@RouteDetailsActivity, false, false, ShareDialogHandler(this@RouteDetailsActivity))
    }

    fun showOnMap(v: View){
        // Track routes have no nodes, so the planner is refused with a message.
        if (networkData?.routeType == "track") {
            Helper.showMessageOneButton(getString(R.string.trackNoRoutePlanner), "OK", this@RouteDetailsActivity, true)
        } else {
            val routePlanner = Intent(this, RouteplannerActivity::class.java)
            // The !! depends on a fetchcode being present. onCreate closes the screen when it is
            // null.
            val fetchCodeRoute = route?.fetchcode!!
            routePlanner.putExtra("fetchcodeRoute", fetchCodeRoute)
            routePlanner.putExtra("title", getString(R.string.titleWandelrouteplanner))
            startActivity(routePlanner)
            // Close this activity when it was opened from the route planner
            if (sourceActivity == "routeplanner") {
                finish()
            }
        }

    }

    fun showNodeList(v: View){
        // As in showOnMap, a node list is not offered for track routes.
        if (networkData?.routeType == "track") {
            Helper.showMessageOneButton(getString(R.string.listNodeNodes), "OK", this@RouteDetailsActivity, true)
        } else {
            val nodeList = Intent(this, NodeListActivity::class.java)
            val fetchCodeRoute = route?.fetchcode!!
            nodeList.putExtra("fetchcodeRoute", fetchCodeRoute)
            startActivity(nodeList)
        }
    }

    /**
     * Builds a destination from the route's latitude and longitude and opens the navigation app
     * the user picks. When the app is not installed, it opens that app's store listing instead.
     * With a null route both values become the text "null".
     */
    fun toStart(v: View) {
        Helper.showInputToStart(this, true) { result ->
            val latID = route?.latitude.toString()
            val lonID = route?.longitude.toString()

            // "button1" is the first choice in the dialog, Google Maps; any other result,
            // including a null result, goes to Waze.
            if (result?.buttonSource == "button1") { // Google Maps
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$latID,$lonID"))
                    // Setting the class name makes the intent go straight to the Maps app. An
                    // ActivityNotFoundException then means the app is missing.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"))
                    startActivity(intent)
                }
            } else { // WAZE
                try {
                    val url = "https://www.waze.com/ul?ll=$latID,$lonID&navigate=yes&zoom=15"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // Restricting the intent to the Waze package sends the missing-app case to the
                    // catch block, not to a browser.
                    intent.`package` = "com.waze"
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"))
                    startActivity(intent)
                }
            }
        }

    }

    fun saveRoute(v: View){
        // route!! throws if no route was loaded. The current route name is passed to the dialog,
        // and SaveRouteDialogHandler gets the result.
        Helper.showSaveRouteDialog(getString(R.string.saveRouteConfirm), getString(R.string.rtpLoopCancel), getString(R.string.ga_verder),this@RouteDetailsActivity, false, route!!.name, SaveRouteDialogHandler(this@RouteDetailsActivity))
    }

    fun startNavigation(v: View){
        // The paywall shows only when there is no subscription and the route has no unsigned
        // nodes. Routes with unsigned nodes can be navigated without a subscription.
        if(!Helper.hasSubscription(applicationContext) && !Helper.routeHasUnsignedNodes(addedSegments)) {
            val abo = Intent(this, NoSubscriptionActivity::class.java)
            abo.putExtra("TITLESCREEN", getString(R.string.prTitle))
            abo.putExtra("TITLE", getString(R.string.navAbo1))
            abo.putExtra("SUBTITLE", getString(R.string.navAbo2))
            startActivity(abo)
        }else{
            // Check for GPS
            val lm = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Navigation needs the GPS provider, not just network location, so it stops with a
            // message when GPS is off.
            if(!lm.isProviderEnabled( LocationManager.GPS_PROVIDER )){
                Helper.showMessageOneButton(getString(R.string.noGPSOn), "OK", this@RouteDetailsActivity, true)
            }
            else {
                // Runtime permissions exist from API 23. Below that, the install-time permission
                // is enough and navigation starts at once.
                if (Build.VERSION.SDK_INT > 22) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Location permission has been granted, start navigation
                        startNavigation()
                    } else {
                        Helper.showMessageOneButtonWithCallback(getString(R.string.askGpsPermission), "OK", this@RouteDetailsActivity, false) {
                            // Request the permissions if the dialog is closed
                            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                            // Request code 4 ties the answer to the first branch of
                            // onRequestPermissionsResult.
                            requestPermissions(permissions, 4)
                        }
                    }
                } else {
                    // On older devices, a runtime permission is not necessary
                    startNavigation()
                }
            }
        }
    }

    /**
     * Asks whether to request background location. Yes requests it with code 5, and that answer
     * continues in onRequestPermissionsResult. No goes straight to navigation without it.
     */
    private fun askForBackgroundLocation() {
        Helper.showMessageTwoButtons(getString(R.string.accessBackgroundLocation), getString(R.string.rtpJa), getString(R.string.rtpNee),this@RouteDetailsActivity, false)
        { buttonSource: String? ->
            if (buttonSource == "button1") {
                ActivityCompat.requestPermissions(this,
                    arrayOf( Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    5)
            } else {
                startNavigation()
            }
        }

    }


    /**
     * Chooses the activity and the offline flag for the navigation screen. With offline maps the
     * user picks offline ("button1") or online ("button2"); without them it is always online.
     * Every launch passes the fetchcode, source "routedetail" and the offline flag. When
     * Helper.getUserData returns a user whose id equals the fixed number, ActivityGetDirections
     * opens in place of NavigationActivity.
     */
    private fun startNavigation(){
        // Offline maps are available: let the user choose offline or online navigation
        if(offlineAvailable) {
            // Any button value other than "button1" or "button2" starts nothing.
            Helper.showMessageTwoButtons(getString(R.string.offlinenavigating), getString(R.string.offlineNav), getString(R.string.onlineNav), this@RouteDetailsActivity, true) { buttonSource: String? ->
                if (buttonSource == "button1") { // Offline navigation
                    if ((route?.fetchcode!!.contains("]]") || !Helper.routeHasUnsignedNodes(addedSegments)) || Helper.routeHasUnsignedNodes(addedSegments)) {
                        val userData = Helper.getUserData(applicationContext)
                        if (userData != null && userData.id == 389215) { // Test account
                            val testLink = Intent(this, ActivityGetDirections::class.java)
                            testLink.putExtra("fetchcodeRoute", route?.fetchcode!!)
                            testLink.putExtra("source", "routedetail")
                            testLink.putExtra("offline", true)
                            startActivity(testLink)
                        } else { // Standard use
                            val navigation = Intent(this, NavigationActivity::class.java)
                            navigation.putExtra("fetchcodeRoute", route?.fetchcode!!)
                            navigation.putExtra("source", "routedetail")
                            navigation.putExtra("offline", true)
                            startActivity(navigation)
                        }
                    } else {
                        // Standard Navigation
                        val navigation = Intent(this, NavigationActivity::class.java)
                        navigation.putExtra("fetchcodeRoute", route?.fetchcode!!)
                        navigation.putExtra("source", "routedetail")
                        navigation.putExtra("offline", true)
                        startActivity(navigation)
                    }
                } else if (buttonSource == "button2") { // Online navigation
                    if ((route?.fetchcode!!.contains("]]") || !Helper.routeHasUnsignedNodes(addedSegments)) || Helper.routeHasUnsignedNodes(addedSegments)) {
                        val userData = Helper.getUserData(applicationContext)
                        if (userData != null && userData.id == 389215) { // Test account
                            val testLink = Intent(this, ActivityGetDirections::class.java)
                            testLink.putExtra("fetchcodeRoute", route?.fetchcode!!)
                            testLink.putExtra("source", "routedetail")
                            testLink.putExtra("offline", false)
                            startActivity(testLink)
                        } else { // Standard use
                            val navigation = Intent(this, NavigationActivity::class.java)
                            navigation.putExtra("fetchcodeRoute", route?.fetchcode!!)
                            navigation.putExtra("source", "routedetail")
                            navigation.putExtra("offline", false)
                            startActivity(navigation)
                        }
                    } else {
                        // Standard Navigation
                        val navigation = Intent(this, NavigationActivity::class.java)
                        navigation.putExtra("fetchcodeRoute", route?.fetchcode!!)
                        navigation.putExtra("source", "routedetail")
                        navigation.putExtra("offline", false)
                        startActivity(navigation)
                    }
                }
            }
        }else{ // No offline map available, navigate online
            // Only the online flag is possible here, because no offline map is stored.
            if( (route?.fetchcode!!.contains("]]") || !Helper.routeHasUnsignedNodes(addedSegments)) || Helper.routeHasUnsignedNodes(addedSegments))
            {
                val userData = Helper.getUserData(applicationContext)
                if (userData != null && userData.id == 389215) { // Test account
                    val testLink = Intent(this, ActivityGetDirections::class.java)
                    testLink.putExtra("fetchcodeRoute", route?.fetchcode!!)
                    testLink.putExtra("source", "routedetail")
                    testLink.putExtra("offline", false)
                    startActivity(testLink)
                } else { // Standard use
                    val navigation = Intent(this, NavigationActivity::class.java)
                    navigation.putExtra("fetchcodeRoute", route?.fetchcode!!)
                    navigation.putExtra("source", "routedetail")
                    navigation.putExtra("offline", false)
                    startActivity(navigation)
                }
            }else{
                // Standard Navigation
                val navigation = Intent(this, NavigationActivity::class.java)
                navigation.putExtra("fetchcodeRoute", route?.fetchcode!!)
                navigation.putExtra("source", "routedetail")
                navigation.putExtra("offline", false)
                startActivity(navigation)
            }
        }
    }

    /**
     * Computes the elevation profile in the background with a progress message. A null result
     * shows an error message; otherwise the data appears in a dialog.
     */
    private fun getElevationProfile(){
        AsyncTasks.getElevationData(networkData!!.segments!!, route!!, applicationContext, this@RouteDetailsActivity, true, getString(R.string.calculate_elevation)) { elevationData ->
            if (elevationData == null) {
                Helper.showMessageOneButton(getString(R.string.elevationError), getString(R.string.OK), this@RouteDetailsActivity, true)
            } else {
                Helper.showElevationDialog(elevationData, getString(R.string.close_elevation), this@RouteDetailsActivity, true)
            }
        }
    }

    // Mapbox life cycle
    public override fun onStart() {
        super.onStart()
        // The MapView needs every activity lifecycle call forwarded to it, here and in the
        // overrides below. Ads are checked again on each start, so a new subscription hides them
        // on return.
        mapView.onStart()

        if(Helper.hasSubscription(applicationContext)){
            hideAd()
        }else{
            showAd()
        }
    }

    public override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    public override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    public override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    public override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    /**
     * Code 4 handles fine location: if granted, it moves on to the background-location question;
     * if denied, it shows an error and navigation does not start. Code 5 handles background
     * location and starts navigation whether it was granted or not.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            4 -> { // GPS Permission
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User has granted permission to his/her location
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        askForBackgroundLocation()
                    }
                }else
                {
                    Helper.showMessageOneButton(getString(R.string.navError1), "OK", this@RouteDetailsActivity, true)
                }
            }
            5 -> { // Background location permission
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Start navigation
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        startNavigation()
                    } else {
                        startNavigation()
                    }
                }
                else
                {
                    // Continue navigation without background location
                    startNavigation()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Returns RESULT_OK with the OfflineDownload flag, so the caller can tell whether an
        // offline map was downloaded on this screen.
        val result = Intent()
        result.putExtra("OfflineDownload", routeDownloaded)
        setResult(RESULT_OK, result)
        finish()
    }
}
