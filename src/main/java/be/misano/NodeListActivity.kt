/*
 * Shows the nodes along one route in order, each with its running distance from the route start,
 * plus a banner ad for users without a subscription. onCreate reads the route code, route kind and
 * challenge flag from the launching intent and applies the play theme when the flag is set. It
 * then asks AsyncTasks for the route's segments, and the callback turns them into NodeForList
 * entries for a RecyclerViewNodeList adapter. On every start, onStart either has showAd build and
 * load a fresh AdView in adContainer or has hideAd empty and hide it; both rely on views that
 * onCreate found earlier.
 */
package be.misano

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Helper
import be.misano.infrastructure.NodeForList
import be.misano.infrastructure.RecyclerViewNodeList
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class NodeListActivity : AppCompatActivity() {

    /**
     * Route code taken from the intent and passed as-is to the segment request; it is null when
     * the extra is absent.
     */
    private var fetchcodeRoute: String? = null
    private var routeKind: String? = null
    /**
     * Set from the "isChallenge" extra; it switches the theme and toolbar colour and is handed to
     * the adapter.
     */
    private var isChallenge = false

    private var mRecyclerView: RecyclerView? = null
    /**
     * Filled in route order inside the segment callback, then given to the adapter.
     */
    private var nodeList = mutableListOf<NodeForList>()

    private var toolBar: Toolbar? = null
    private var adView: AdView? = null
    private var adContainer: RelativeLayout?  = null
    private val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

    /**
     * Recomputed on each read and dereferences adView with !!, so it may only be read after showAd
     * has created the view. The width in dp is the pixel width divided by density, e.g. 1080 px at
     * density 2.625 gives 411 dp, which selects an anchored adaptive banner for the current
     * orientation.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = adView!!.width.toFloat()

            // Banner not laid out yet: use the full screen width
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels / density).toInt()

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Replaces any earlier banner by clearing the container and adding a new AdView. The listener,
     * unit id and size are set before loadAd, and the size getter reads this new view's width.
     * Since the view was only just added, that width is usually still 0, so the size falls back to
     * the screen width.
     */
    fun showAd() {
        adContainer?.removeAllViews()
        adView = AdView(this)

            adView?.visibility = View.VISIBLE
            adContainer?.addView(adView)
            adView?.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    // A loaded banner fades from transparent to opaque over one second.
                    val fadeIn = AlphaAnimation(0f, 1.0f)
                    fadeIn.duration = 1000
                    adView?.startAnimation(fadeIn)
                }

                override fun onAdFailedToLoad(errorCode: LoadAdError) {
                    // A failed load removes the banner and collapses the container, so no blank
                    // space is left.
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
            adView?.adSize = adSize
            var adRequest = AdRequest.Builder().build()
            adView?.loadAd(adRequest)


        }

        fun hideAd(){
            adView?.visibility = View.GONE
            adContainer?.removeAllViews()
            adContainer?.visibility = View.GONE
        }

    /**
     * Runs each time the activity becomes visible, so the subscription is checked again and the
     * banner is rebuilt or removed on every return.
     */
    override fun onStart() {
        super.onStart()
        if (Helper.hasSubscription(this.applicationContext)) {
            hideAd()
        }
        else  {
            showAd()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme has to be set before setContentView so that the inflated views pick it up.
        isChallenge = intent.getBooleanExtra("isChallenge", false)
        if (isChallenge) {
            setTheme(R.style.MyThemePlay)
        }
        this.setContentView(R.layout.activity_node_list)
        adContainer = findViewById(R.id.adContainer)
        mRecyclerView = findViewById(R.id.recycler_view_nodelist)
        toolBar = findViewById<Toolbar>(R.id.toolBar)
        toolBar?.setTitle(getString(R.string.nodes_to_follow))
        if (isChallenge) {
            Helper.setPlayTheme(this.window, this.applicationContext)
            toolBar?.setBackgroundColor(resources.getColor(R.color.playRoutesSecondColor2))
        }

        fetchcodeRoute = intent.getStringExtra("fetchcodeRoute")
        routeKind = intent.getStringExtra("routeKind")

        val msg = getString(R.string.loadNodes)

        // On a null result the list stays empty and no adapter is attached.
        AsyncTasks.getNetworkDataWithSegments(fetchcodeRoute, applicationContext, this, true, msg){result ->
            var distance = 0.0
            if (result != null) {
                var firstSegment = true
                if (result.segments != null) {
                    for (segment in result.segments) {
                        // The first segment adds both its start and end node, later ones only their end node
                        if (firstSegment) {
                            val firstNode = NodeForList()
                            // Consecutive segments are treated as sharing a node, so after the
                            // first one only end nodes are added. Example: segments A→B of 2.0 and
                            // B→C of 3.5 give A at 0.0, B at 2.0 and C at 5.5. Each node needs
                            // non-null properties, label and region, and each segment a non-null
                            // distance, or the !! throws inside the callback.
                            firstNode.id = segment.nodes.first().properties!!.id
                            firstNode.label = segment.nodes.first().properties!!.label!!
                            firstNode.region = segment.nodes.first().properties!!.region!!
                            firstNode.signed = segment.nodes.first().properties!!.signed
                            firstNode.distance = 0.0
                            distance = distance + segment.distance!!
                            val secondNode = NodeForList()
                            secondNode.id = segment.nodes.last().properties!!.id
                            secondNode.label = segment.nodes.last().properties!!.label!!
                            secondNode.region = segment.nodes.last().properties!!.region!!
                            secondNode.signed = segment.nodes.last().properties!!.signed
                            secondNode.distance = distance
                            nodeList.add(firstNode)
                            nodeList.add(secondNode)
                            firstSegment = false
                        }
                        else
                        {
                            distance = distance + segment.distance!!
                            val secondNode = NodeForList()
                            secondNode.id = segment.nodes.last().properties!!.id
                            secondNode.label = segment.nodes.last().properties!!.label!!
                            secondNode.region = segment.nodes.last().properties!!.region!!
                            secondNode.signed = segment.nodes.last().properties!!.signed
                            secondNode.distance = distance
                            nodeList.add(secondNode)
                        }
                    }
                }
                // A vertical, non-reversed layout and the adapter are set only once the data has
                // arrived.
                val layoutManager = LinearLayoutManager(this.applicationContext, LinearLayoutManager.VERTICAL, false)
                mRecyclerView?.layoutManager = layoutManager
                val adapter = RecyclerViewNodeList(this.applicationContext, nodeList, isChallenge)
                mRecyclerView?.adapter = adapter
            }
        }
    }
}
