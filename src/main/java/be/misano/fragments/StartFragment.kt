/*
 * Home screen that links to the route planner, saved routes, route search, subscription and
 * challenge-group screens, and shows a subscription panel and a card for the latest challenge.
 * onCreateView inflates the layout. onViewCreated stores each view in a nullable field and
 * attaches the click listeners. The lifecycle then runs onStart, which fills the subscription
 * panel and calls reloadPlayRoute. reloadPlayRoute fetches the latest challenge through
 * AsyncTasks, and its callback shows either the filled challenge card or the placeholder card.
 */
package be.misano.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import be.misano.ChallengeGroupsActivity
import be.misano.MyRoutesActivity
import be.misano.R
import be.misano.RouteplannerActivity
import be.misano.SearchRoutesActivity
import be.misano.SubscriptionActivity
import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Helper

import com.squareup.picasso.Picasso

class StartFragment : Fragment() {
    /**
     * These references stay null until onViewCreated assigns them, and every use goes through ?.
     * so an id missing from the layout leaves that part unset instead of throwing.
     */
    private var imgBackground: ImageView? = null
    private var btnOpenHikePlanner: Button? = null
    private var btnOpenMyRoutes: Button? = null
    private var btnSearchRoutes: Button? = null
    private var subscriptionStart: TextView? = null
    private var subscriptionImage: ImageView? = null
    private var subscribeButton: Button? = null
    private var btnChallenges: Button? = null

    /**
     * The latest-challenge callback reads these, filling either the plain set or the Empty set
     * depending on whether a challenge came back.
     */
    internal var routeName: TextView? = null
    internal var routeImage: ImageView? = null
    internal var routeRegion: TextView? = null
    private var routeNameEmpty: TextView? = null
    internal var routeImageEmpty: ImageView? = null
    internal var routeRegionEmpty: TextView? = null
    internal var nrChallenges: TextView? = null
    internal var nrRoutes: TextView? = null
    internal var lock: ImageView? = null
    internal var challengeContainer: CardView? = null
    internal var challengeContainerEmpty: CardView? = null
    private var scrollView: ScrollView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imgBackground = view.findViewById(R.id.imv_SplashBackground)
        btnOpenHikePlanner = view.findViewById(R.id.openHikeRoutePlanner)
        btnOpenMyRoutes = view.findViewById(R.id.openMyRoutes)
        btnSearchRoutes = view.findViewById(R.id.searchRoutes)
        subscriptionStart = view.findViewById(R.id.subscriptionStart)
        subscriptionImage = view.findViewById(R.id.subscriptionImage)
        subscribeButton = view.findViewById(R.id.subscribe)
        btnChallenges = view.findViewById(R.id.challenges)
        routeName = view.findViewById(R.id.routename)
        routeImage = view.findViewById(R.id.routeimage)
        routeRegion = view.findViewById(R.id.routeregion)
        routeNameEmpty = view.findViewById(R.id.routenameEmpty)
        routeImageEmpty = view.findViewById(R.id.routeimageEmpty)
        routeRegionEmpty = view.findViewById(R.id.routeregionEmpty)
        nrChallenges = view.findViewById(R.id.nrChallenges)
        nrRoutes = view.findViewById(R.id.nrRoutes)
        lock = view.findViewById(R.id.lockChallenge)
        challengeContainer = view.findViewById(R.id.lastChallenge)
        challengeContainerEmpty = view.findViewById(R.id.lastChallengeEmpty)
        scrollView = view.findViewById(R.id.scrollViewStart)

        // fit() makes Picasso wait until the ImageView is measured and resize the drawable to its
        // bounds, so the background is not decoded at full size.
        Picasso.get().load(R.drawable.splash_background).fit().into(imgBackground)

        subscribeButton?.setOnClickListener {
            startActivity(Intent(activity, SubscriptionActivity::class.java))
        }

        btnOpenHikePlanner?.setOnClickListener {
            val intent = Intent(activity, RouteplannerActivity::class.java)
            // Each navigation intent passes its screen title under the "title" extra, taken from a
            // string resource.
            intent.putExtra("title", getString(R.string.titleWandelrouteplanner))
            startActivity(intent)
        }

        btnChallenges?.setOnClickListener {
            // Challenge groups open only when Helper.isOnline reports a connection; otherwise a
            // one-button message is shown. Both challenge cards in reloadPlayRoute repeat this
            // check.
            if (Helper.isOnline(requireContext())) {
                startActivity(Intent(activity, ChallengeGroupsActivity::class.java))
            } else {
                Helper.showMessageOneButton(getString(R.string.viewChallengesNoInternet), "OK", requireActivity(), true)
            }
        }

        btnOpenMyRoutes?.setOnClickListener {
            val title = getString(R.string.mijn_wandelroutes)
            val intent = Intent(activity, MyRoutesActivity::class.java)
            intent.putExtra("title", title)
            startActivity(intent)
        }

        btnSearchRoutes?.setOnClickListener {
            val title = getString(R.string.zoek_wan)
            val intent = Intent(activity, SearchRoutesActivity::class.java)
            intent.putExtra("title", title)
            startActivity(intent)
        }
    }

    /**
     * Requests the latest challenge with the fixed arguments false and "" and updates the card in
     * the callback. onStart calls it, so it reruns each time the fragment becomes visible again,
     * for example after returning from another activity.
     */
    fun reloadPlayRoute() {
        AsyncTasks.getLatestChallenge(requireContext(), requireActivity(), false, "") { app ->
            // The user may have left this screen before the result came back.
            if (view == null) return@getLatestChallenge
            // A null result selects the placeholder branch. Each branch sets both cards'
            // visibility, so a card shown by an earlier call is hidden when the result changes.
            if (app != null) {
                challengeContainerEmpty?.visibility = View.GONE
                challengeContainer?.visibility = View.VISIBLE
                challengeContainer?.setOnClickListener {
                    if (Helper.isOnline(requireContext())) {
                        startActivity(Intent(activity, ChallengeGroupsActivity::class.java))
                    } else {
                        Helper.showMessageOneButton(getString(R.string.viewChallengesNoInternet), "OK", requireActivity(), true)
                    }
                }

                // The cover image path is built from the challenge id, and fit().centerCrop()
                // scales the image to fill the ImageView and crops the overflow.
                Picasso.get().load("https://cdn.example/custom-assets/challenges/wk/groups/${app.id}/cover.png").fit().centerCrop().into(routeImage)
                routeName?.text = app.name
                routeRegion?.text = app.places
                // The resource string holds a format placeholder that receives the count as text,
                // so a numberRoutes of 12 inserts "12" into the resource text.
                nrRoutes?.text = String.format(requireActivity().getString(R.string.nrRoutes), app.numberRoutes.toString())
                nrChallenges?.text = String.format(getString(R.string.nrChallenges), app.numberChallenges.toString())
                // Only active == 1 shows the unlocked icon; any other value, such as 0, shows the
                // lock.
                if (app.active == 1) {
                    lock?.setImageResource(R.drawable.ic_unlocked)
                } else {
                    lock?.setImageResource(R.drawable.ic_locked)
                }
            } else {
                challengeContainer?.visibility = View.GONE
                challengeContainerEmpty?.visibility = View.VISIBLE
                challengeContainerEmpty?.setOnClickListener {
                    if (Helper.isOnline(requireContext())) {
                        startActivity(Intent(activity, ChallengeGroupsActivity::class.java))
                    } else {
                        Helper.showMessageOneButton(getString(R.string.viewChallengesNoInternet), "OK", requireActivity(), true)
                    }
                }

                Picasso.get().load("https://cdn.example/custom-assets/challenges/wk/groups/cover_default.png?v=1").fit().centerCrop().into(routeImageEmpty)

                // The !! relies on the null check at the top of the callback, which has already
                // returned if the view was gone. This lookup goes through the view directly rather
                // than the routeNameEmpty field.
                view!!.findViewById<TextView>(R.id.routenameEmpty)?.text = "PlayRoutes"
                routeRegionEmpty?.text = "Coming soon... Binnenkort bieden we je met onze PlayRoutes een nieuwe wandelbeleving aan."
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the panel picks up a subscription change made while another
        // screen was in front. Both branches set the text, image and button icon, so nothing from
        // the previous pass remains.
        if (Helper.hasSubscription(requireContext())) {
            subscriptionStart?.text = getString(R.string.hasSubscription)
            subscriptionImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.subscribed))
            subscribeButton?.text = getString(R.string.myAbo)
            subscribeButton?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(requireContext(), R.drawable.ic_check_white), null, null, null)
        } else {
            subscriptionStart?.text = getString(R.string.noSubscription)
            subscriptionImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.not_subscribed))
            subscribeButton?.text = getString(R.string.becomeSubscriber)
            subscribeButton?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(requireContext(), R.drawable.subscribed), null, null, null)
        }

        // Runs after the subscription update, and the challenge card fills in only when the
        // callback delivers its result.
        reloadPlayRoute()
    }
}
