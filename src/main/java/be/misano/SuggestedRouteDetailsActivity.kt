package be.misano

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.LocalSavedRoute
import be.misano.infrastructure.SuggestedRouteApi
import be.misano.infrastructure.SuggestedRouteImageAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson
import java.util.Date
import me.relex.circleindicator.CircleIndicator

class SuggestedRouteDetailsActivity : AppCompatActivity() {

    private val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

    private var toolBar: Toolbar? = null
    private var routeName: TextView? = null
    private var routeDistance:TextView? = null
    private var routeStart: TextView? = null
    private var routeDesc: TextView? = null
    /**
     * Comes from the "routeId" intent extra and falls back to 0 when the extra is missing.
     */
    private var routeId : Int = 0
    private var routeStar : ImageView? = null
    private var mPager: ViewPager? = null
    private var copyright: TextView? = null
    /**
     * Set once in onCreate. setCopyRight, initSlider and showMap all read it, so they depend on
     * onCreate having loaded it first.
     */
    var route: SuggestedRouteApi? = null
    private var adView : AdView? = null
    private var adContainer : RelativeLayout? = null

    /**
     * Converts the ad view's width from pixels to dp by dividing by the screen density. For
     * example, if the view is 0 wide, the screen width is used instead: 1080 px at density 2.75
     * gives 392 dp after toInt truncation.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // adView must already be set here. showAd assigns it before calling this method.
        var adWidthPixels = adView?.getWidth()!!.toFloat()

        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this,
            adWidth
        )
    }

    fun showAd() {
        // The container is emptied before each new AdView is added, so repeated onStart calls
        // leave only one ad view in it.
        adContainer?.removeAllViews()

        adView=null
        adView = AdView(this)
        adContainer?.addView(adView)
        // A loaded ad fades in over 1000 ms. A failed load calls hideAd, which collapses the
        // container.
        adView?.setAdListener(object: AdListener() {
            override fun onAdLoaded() {
                val fadein = AlphaAnimation(0.0f, 1.0f)
                fadein.setDuration(1000)
                adView?.startAnimation(fadein)
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
                hideAd()
            }
            override fun onAdClicked() {
            }
            override fun onAdClosed() {
            }
            override fun onAdOpened() {
            }
        })
        adContainer?.visibility = View.VISIBLE
        adView?.adUnitId = AD_UNIT_ID
        // This runs after the new view is added to the container, so getAdSize measures that view.
        // When the view reports width 0, the screen width is used.
        adView?.adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
    }

    /**
     * The container is set to GONE rather than just emptied, so the layout reserves no space for
     * the ad.
     */
    fun hideAd() {
        adView?.visibility = View.GONE
        adContainer?.removeAllViews()
        adContainer?.visibility = View.GONE
    }

    /**
     * onStart runs every time the screen becomes visible, so the subscription check happens again
     * each time.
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
        setContentView(R.layout.activity_suggested_route_details)

        adContainer = findViewById(R.id.adContainer)
        routeName = findViewById(R.id.routename)
        routeDistance = findViewById(R.id.routedistance)
        routeStart = findViewById(R.id.routestart)
        routeDesc = findViewById(R.id.routedesc)
        routeStar = findViewById(R.id.star)
        copyright = findViewById(R.id.copyright)

        routeId = intent.getIntExtra("routeId", 0)

        // The database is opened, queried once and closed before any view is filled in.
        val db = DbHelper(this.applicationContext, "SavedRoutes")
        db.openOrCreateDb()
        this.route = db.getSuggestedRouteById(this.routeId, Helper.getLanguage(applicationContext))
        db.close()

        // header
        toolBar = findViewById(R.id.toolBar)
        toolBar?.apply {
            title = this@SuggestedRouteDetailsActivity.route?.nameNl
        }

        routeDistance?.apply {
            // The distance is formatted with one decimal, and any comma is replaced by a dot. In a
            // decimal-comma locale, 12,5 is shown as 12.5.
            text = Helper.fromHtml(
                String.format(this@SuggestedRouteDetailsActivity.getString(R.string.suggested_route_info),
                    String.format("%.1f", route?.totalDistance).replace(",", "."),
                    route?.place
                )
            )
        }

        routeStart?.apply {
            text = "${route?.street} ${route?.nr}, ${route?.postalCode} ${route?.place}"
        }

        // description
        routeDesc?.apply {
            // The a tags are removed first, then b, then strong, and the remaining HTML is
            // rendered. route must be non-null at this point.
            text = Helper.fromHtml(Helper.deleteHtmlTag("strong", Helper.deleteHtmlTag("b",Helper.deleteHtmlTag("a",route!!.descriptionNl))))
        }

        // Images
        setCopyRight(0)
        // The credit for page 0 is set just above because onPageSelected fires only when the page
        // changes, not for the page shown at start.
        initSlider()
    }

    private fun initSlider() {
        mPager = findViewById(R.id.pager)
        // route and its images list must be non-null when the adapter is built.
        mPager?.adapter = SuggestedRouteImageAdapter(this, route?.images!!)

        // Dots are attached only when there are at least two images, so a single image shows no
        // indicator.
        if(route?.images!!.size > 1) {
            findViewById<CircleIndicator>(R.id.indicator).setViewPager(mPager)
        }

        mPager?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                setCopyRight(position)
            }
        })
    }

    /**
     * getOrNull makes an out-of-range index, a null credit or an empty credit all fall through to
     * the default credit.
     */
    fun setCopyRight(index: Int) {
        // Images
        if(route?.images?.getOrNull(index)?.copyrightNl != null && route?.images?.getOrNull(index)?.copyrightNl != "") {
            copyright!!.text = "© ${route?.images?.getOrNull(index)?.copyrightNl}"
        } else {
            copyright!!.text = "© hikingnodes.example"
        }
    }

    fun showMap (v : View) {
        val userdata = Helper.getUserData(applicationContext)

        var localRoute : LocalSavedRoute = LocalSavedRoute()
        // Copies the route's name, fetch code, distance and start coordinates. It also reads the
        // stored user data, which must be non-null.
        localRoute.name = this.route!!.nameNl
        localRoute.fetchcode = this.route!!.fetchCode
        localRoute.distance = this.route!!.totalDistance
        localRoute.added = Date()
        localRoute.latitude = this.route!!.startLatitude
        localRoute.longitude = this.route!!.startLongitude
        localRoute.userid = userdata!!.id
        // The value is built from the user id, the literal "wk", six random characters and the
        // current epoch milliseconds. For example, user 42 gives "42.wk.<6 chars>.<millis>".
        localRoute.controlcode = "${localRoute.userid}.wk.${Helper.getRandomString(6)}.${Date().time}"
        localRoute.timestampDate = Date()
        localRoute.node_coords = ""
        localRoute.routesource = 1

        val intent = Intent(this, RouteDetailsActivity::class.java)
        // The route is passed as Gson JSON in "routeData" with "routeId" set to 0, together with
        // the "source" extra.
        intent.putExtra("routeId", 0)
        intent.putExtra("routeData", Gson().toJson(localRoute))
        intent.putExtra("source", "routeplanner")
        startActivity(intent)
    }

}
