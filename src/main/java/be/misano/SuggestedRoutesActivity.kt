/*
 * Shows a list of suggested routes passed in as JSON, on two tabs (list and map) backed by a
 * ViewPager2, with an adaptive banner ad for users without a subscription. onCreate parses the
 * "routes" extra, builds the tabs and pager, and, when there are routes, adds a toolbar menu whose
 * sort items rebuild the pager adapter. The tab listener keeps tabposition in step with the page
 * shown, and the sort handler reads it to refuse sorting away from the list tab. onStart decides
 * on each return to the foreground whether showAd or hideAd runs, and a failed ad load falls back
 * to hideAd.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2

import be.misano.infrastructure.Helper
import be.misano.infrastructure.SuggestedRouteApi
import be.misano.infrastructure.SuggestedRoutesPager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class SuggestedRoutesActivity : AppCompatActivity() {
    private var adContainer: RelativeLayout? = null
    private val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
    private var adView: AdView? = null
    private var adapter: SuggestedRoutesPager? = null
    private var pager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    /**
     * Index of the selected tab; it is written only in onTabSelected, and its starting value 0
     * matches the first tab, which the pager shows first.
     */
    private var tabposition: Int = 0
    /**
     * Holds the list decoded from the "routes" extra in onCreate.
     */
    var routes: MutableList<SuggestedRouteApi>? = null
    private var toolBar: Toolbar? = null

    /**
     * Banner size from the banner's width in dp, falling back to the screen width when the view
     * has no width yet; for example 1080 px at density 2.75 gives 392 dp.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            // showAd reads adSize just after creating the AdView and before layout, so this width
            // is normally 0 and the fallback applies.
            var adWidthPixels = adView?.width?.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels!! / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Replaces any earlier banner with a new AdView, so repeated onStart calls never stack banners
     * in the container, then requests an ad sized by adSize.
     */
    fun showAd() {
        adContainer?.removeAllViews()
        adView = null
        adView = AdView(this)
        adContainer?.addView(adView)

        // The listener is set before loadAd so the fade-in on success and the hideAd fallback on
        // failure both apply to this request.
        adView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
                alphaAnimation.duration = 1000
                adView?.startAnimation(alphaAnimation)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                hideAd()
            }

            override fun onAdClicked() {

            }

            override fun onAdOpened() {

            }

            override fun onAdClosed() {

            }
        }

        // The container is made visible again here because hideAd may have left it GONE during an
        // earlier start.
        adContainer?.visibility = View.VISIBLE
        adView?.adUnitId = AD_UNIT_ID
        adView?.adSize = adSize

        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
    }

    /**
     * Empties and collapses the container so no blank space stays where the banner was.
     */
    fun hideAd() {
        adView?.visibility = View.GONE

        adContainer?.removeAllViews()
        adContainer?.visibility = View.GONE
    }

    /**
     * Checked on every start rather than once in onCreate, so a subscription taken while the
     * screen was in the background removes the ad on return.
     */
    override fun onStart() {
        super.onStart()

        if (Helper.hasSubscription(applicationContext))
            hideAd()
        else
            showAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggested_routes)

        adContainer = findViewById(R.id.adContainer)

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = intent.getStringExtra("title")

        val gson = Gson()
        // A TypeToken keeps the generic element type, which Gson needs to build SuggestedRouteApi
        // objects rather than plain maps.
        val listOfSuggestedRoutes: Type = object : TypeToken<List<SuggestedRouteApi>>() {}.type
        routes = gson.fromJson(intent.getStringExtra("routes"), listOfSuggestedRoutes)

        // The sort menu is added only when at least one route was decoded, so an empty list shows
        // a toolbar without sort items.
        if (routes?.size!! > 0) {
            toolBar?.inflateMenu(R.menu.menu_items_routes)
            // Sorting is only offered on the list tab (position 0)
            toolBar?.setOnMenuItemClickListener(object: Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    val id = item?.itemId
                    when {
                        // Each sort item builds a fresh adapter whose third argument is the item's
                        // number (1 to 6), and then returns the pager to page 0, the list.
                        id == R.id.sort1 -> {
                            if (tabposition != 0) {
                                val message = getString(R.string.sortNo)
                                Helper.showMessageOneButton(message, "OK", this@SuggestedRoutesActivity, true)
                            } else {
                                adapter = SuggestedRoutesPager(this@SuggestedRoutesActivity, 2, 1)
                                pager?.adapter = adapter
                                pager?.setCurrentItem(0)
                            }
                        }
                        id == R.id.sort2 -> {
                            if (tabposition != 0) {
                                val message = getString(R.string.sortNo)
                                Helper.showMessageOneButton(message, "OK", this@SuggestedRoutesActivity, true)
                            } else {
                                adapter = SuggestedRoutesPager(this@SuggestedRoutesActivity, 2, 2)
                                pager?.adapter = adapter
                                pager?.setCurrentItem(0)
                            }
                        }
                        id == R.id.sort3 -> {
                            if (tabposition != 0) {
                                val message = getString(R.string.sortNo)
                                Helper.showMessageOneButton(message, "OK", this@SuggestedRoutesActivity, true)
                            } else {
                                adapter = SuggestedRoutesPager(this@SuggestedRoutesActivity, 2, 3)
                                pager?.adapter = adapter
                                pager?.setCurrentItem(0)
                            }
                        }
                        id == R.id.sort4 -> {
                            if (tabposition != 0) {
                                val message = getString(R.string.sortNo)
                                Helper.showMessageOneButton(message, "OK", this@SuggestedRoutesActivity, true)
                            } else {
                                adapter = SuggestedRoutesPager(this@SuggestedRoutesActivity, 2, 4)
                                pager?.adapter = adapter
                                pager?.setCurrentItem(0)
                            }
                        }
                        id == R.id.sort5 -> {
                            if (tabposition != 0) {
                                val message = getString(R.string.sortNo)
                                Helper.showMessageOneButton(message, "OK", this@SuggestedRoutesActivity, true)
                            } else {
                                adapter = SuggestedRoutesPager(this@SuggestedRoutesActivity, 2, 5)
                                pager?.adapter = adapter
                                pager?.setCurrentItem(0)
                            }
                        }
                        id == R.id.sort6 -> {
                            if (tabposition != 0) {
                                val message = getString(R.string.sortNo)
                                Helper.showMessageOneButton(message, "OK", this@SuggestedRoutesActivity, true)
                            } else {
                                adapter = SuggestedRoutesPager(this@SuggestedRoutesActivity, 2, 6)
                                pager?.adapter = adapter
                                pager?.setCurrentItem(0)
                            }
                        }
                        else -> {

                        }
                    }
                    // Returns true for every item, including unknown ids, so the click always
                    // counts as handled here.
                    return true
                }
            })
        }

        pager = findViewById(R.id.vpMyRoutes)

        tabLayout = findViewById(R.id.tab_layout)

        // The tab order must match the pager pages: tab 0 is the list, tab 1 the map, and
        // onTabSelected passes the tab index straight to setCurrentItem.
        tabLayout?.addTab(tabLayout!!.newTab().setText(getString(R.string.listRoutes)))
        tabLayout?.addTab(tabLayout!!.newTab().setText(getString(R.string.mapRoutes)))
        tabLayout?.tabGravity = TabLayout.GRAVITY_FILL

        // The starting adapter gets -1 as its third argument, the value used when no sort item has
        // been chosen; the second argument is 2 here and in every sort branch, the same as the
        // number of tabs.
        adapter = SuggestedRoutesPager(this, 2, -1)
        pager?.adapter = adapter
        // With swiping turned off, the page changes only through the tabs, so tabposition always
        // names the page that is shown.
        pager?.setUserInputEnabled(false)

        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager?.setCurrentItem(tab.position)
                tabposition = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * Opens the details screen for one route, passing its id in the "routeId" extra.
     */
    fun onRouteClick(routeId: Int) {
        val intent = Intent(this, SuggestedRouteDetailsActivity::class.java)
        intent.putExtra("routeId", routeId)
        startActivity(intent)
    }
}
