/*
 * Shows the signed-in user's saved routes that also have a map region stored on the device, or an
 * empty-state view when the caller passes -1. Arguments set through newInstance are read in
 * onCreate, so they must be in place before the view is built. onCreateView loads the saved routes
 * asynchronously, then lists the stored map regions, matches each region's metadata code against
 * route control codes, sorts the matches and binds them to the list. Counts and the no-match case
 * go back to the hosting MyRoutesActivity, which the code casts its context to and so requires as
 * host; swiping a row left hands that route to the activity.
 */
package be.misano.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import be.misano.MyRoutesActivity
import be.misano.R
import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.LocalSavedRoute
import be.misano.infrastructure.RecyclerViewLocalSavedRoutesOffline

import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion

import org.json.JSONObject

class SavedRoutesFragmentOffline : Fragment() {

    /**
     * A value of -1 from the arguments selects the empty view; otherwise the count is reset to
     * zero and raised once for each distinct matched route.
     */
    var numberOfOfflineRoutes = 0
    /**
     * Sort mode from the arguments: 1 and 2 sort by added date descending or ascending, 3 and 4 by
     * distance, 5 and 6 by name; any other value keeps the order in which regions matched.
     */
    internal var sort: Int = 0
    var showOnlineRoutes: Boolean = false
    var mRecyclerView: RecyclerView? = null

    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private var routesDb: DbHelper? = null
    private var toast: Toast? = null
    private var root: View? = null

    /**
     * Builds a new instance rather than configuring this one; the three values travel in the
     * argument bundle, so they survive re-creation of the fragment and are read back in onCreate.
     */
    fun newInstance(sort: Int, numberOfOfflineRoutes: Int, showOnlineRoutes: Boolean): SavedRoutesFragmentOffline {
        val savedRoutesFragment = SavedRoutesFragmentOffline()
        val args = Bundle(3)
        args.putInt("sort", sort)
        args.putInt("numberOfOfflineRoutes", numberOfOfflineRoutes)
        args.putBoolean("showOnlineRoutes", showOnlineRoutes)
        savedRoutesFragment.arguments = args
        return savedRoutesFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without the bundle from newInstance.
        sort = requireArguments().getInt("sort")
        showOnlineRoutes = requireArguments().getBoolean("showOnlineRoutes")
        numberOfOfflineRoutes = requireArguments().getInt("numberOfOfflineRoutes")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Mapbox.getInstance(requireActivity(), "YOUR_MAPBOX_ACCESS_TOKEN")
        // -1 means there are no offline routes at all
        if (numberOfOfflineRoutes == -1) {
            root = inflater.inflate(R.layout.fragment_empty, container, false)
            root!!.findViewById<TextView>(R.id.textView).text = getString(R.string.noOfflineRoutes)
            (context as MyRoutesActivity).setNumberOfflineRoutes(0)
        } else {
            // Counted again from zero, because the value passed in only decides whether the empty
            // view is needed.
            numberOfOfflineRoutes = 0
            root = inflater.inflate(R.layout.fragment_saved_routes_offline, container, false)

            mRecyclerView = root!!.findViewById<RecyclerView>(R.id.rvSavedRoutes)
            mLinearLayoutManager = LinearLayoutManager(activity)
            mRecyclerView!!.layoutManager = mLinearLayoutManager

            val dividerItemDecoration = DividerItemDecoration(context,
                    DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_list)!!)
            mRecyclerView!!.addItemDecoration(dividerItemDecoration)

            // The user id comes from stored user data, and the !! operators throw if none is
            // stored; the callback runs only after the saved routes have loaded.
            AsyncTasks.getAllSavedRoutes(Helper.getUserData(activity?.applicationContext!!)?.id!!.toInt(), showOnlineRoutes, activity?.applicationContext!!, requireActivity(), false, "") { routes: List<LocalSavedRoute>? ->
                // the user may have left the screen while the routes were loading
                if (!isAdded) return@getAllSavedRoutes
                if (routes != null) {
                    val llm = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                    val filteredRoutes = ArrayList<LocalSavedRoute>()
                    mRecyclerView!!.setHasFixedSize(true)
                    mRecyclerView!!.layoutManager = llm

                    (context as MyRoutesActivity).setNumberOfRoutes(routes.size)

                    // Second asynchronous step: a route can be marked as available offline only
                    // once the stored regions are listed.
                    OfflineManager.getInstance(requireActivity()).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                        override fun onList(offlineRegions: Array<OfflineRegion>) {
                            if (!isAdded) return
                            for (region in offlineRegions) {
                                try {
                                    // Region metadata is decoded as UTF-8 JSON, and the string
                                    // under the "Ostbelgien" key is compared with each route's
                                    // control code.
                                    val metadata = JSONObject(String(region.metadata, Charsets.UTF_8))
                                    val controlCode = metadata.getString("Ostbelgien")
                                    // Only the first route with that code is taken. For example,
                                    // routes A with code X and B with code Y, and regions carrying
                                    // X, X and Z, give filteredRoutes [A] and a count of 1.
                                    val route = routes.find { it.controlcode == controlCode }
                                    if (route != null && route !in filteredRoutes) {
                                        route.offlineAvailable = true
                                        // A second region carrying the same code adds nothing.
                                        filteredRoutes.add(route)
                                        numberOfOfflineRoutes++
                                    }
                                } catch (exception: Exception) {
                                    // regions with unreadable metadata are skipped
                                }
                            }
                            
                            // When no region matches any route, the activity is asked to reset
                            // this tab instead of this fragment showing an empty list.
                            if (filteredRoutes.size == 0) {
                                (context as MyRoutesActivity).resetOfflineRoutesFragment()
                            } else {
                                (context as MyRoutesActivity).setNumberOfflineRoutes(numberOfOfflineRoutes)
                                // Example: with sort 3, distances 12, 5 and 8 become 12, 8, 5;
                                // with sort 4 they become 5, 8, 12.
                                when (sort) {
                                    1 -> filteredRoutes.sortByDescending { it.added }
                                    2 -> filteredRoutes.sortBy { it.added }
                                    3 -> filteredRoutes.sortByDescending { it.distance }
                                    4 -> filteredRoutes.sortBy { it.distance }
                                    5 -> filteredRoutes.sortByDescending { it.name }
                                    6 -> filteredRoutes.sortBy { it.name }
                                }

                                val rcAdapter = RecyclerViewLocalSavedRoutesOffline(activity!!, filteredRoutes)
                                mRecyclerView!!.adapter = rcAdapter

                                // Only left swipes are handled and dragging is off; onMove
                                // returning false keeps items in place.
                                val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                                    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                                        return false
                                    }

                                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                                        // Notifying a change rebinds the swiped row so it is drawn
                                        // again. The adapter position also indexes filteredRoutes,
                                        // because the adapter was built from that same list.
                                        rcAdapter.notifyItemChanged(viewHolder.adapterPosition)
                                        (context as MyRoutesActivity).onLocalRouteLongClickOffline(filteredRoutes[viewHolder.adapterPosition], viewHolder.adapterPosition, rcAdapter)
                                    }
                                }

                                val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
                                itemTouchHelper.attachToRecyclerView(mRecyclerView)
                            }
                        }

                        override fun onError(error: String) {
                            // no list of stored maps: the same as no matches
                            if (isAdded) (context as MyRoutesActivity).resetOfflineRoutesFragment()
                        }
                    })

                }
            }
        }
        // Returns either the empty layout or the list layout; the list is filled later, after both
        // asynchronous callbacks finish.
        return root
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

}
