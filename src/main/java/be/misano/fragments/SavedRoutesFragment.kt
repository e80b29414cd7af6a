/*
 * Shows the current user's saved routes as a list, or an empty-state layout when there are none. A
 * route count is first read directly from the SavedRoutes database; if it is at least one, the
 * routes are loaded asynchronously through AsyncTasks. Mapbox's OfflineManager is then asked for
 * downloaded map regions, and routes matching a region are flagged as available offline. After
 * that the list is sorted, bound to an adapter and given a swipe-left handler. The hosting
 * activity must be a MyRoutesActivity, because totals and swipes are reported to it by cast.
 */
package be.misano.fragments

import android.graphics.drawable.Drawable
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
import be.misano.infrastructure.RecyclerViewLocalSavedRoutes

import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion

import kotlin.text.Charsets

import org.json.JSONObject

class SavedRoutesFragment : Fragment() {

    /**
     * Used only inside onCreateView to read the route count; it is opened and closed there.
     */
    private var routesDb: DbHelper? = null
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private lateinit var toast: Toast

    /**
     * Sort code read from the arguments: 1 and 2 sort by date added, 3 and 4 by distance, and 5
     * and 6 by name, descending then ascending in each pair. Any other value keeps the loader's
     * order.
     */
    var sort: Int = 1
    var showOnlineRoutes: Boolean = false
    /**
     * Incremented once per downloaded region that matches a route, then reported to the activity.
     */
    var numberOfOfflineRoutes: Int = 0
    var mRecyclerView: RecyclerView? = null

    /**
     * Returns a fresh fragment whose arguments carry the two values under the keys that onCreate
     * reads back; the receiver itself is untouched.
     */
    fun newInstance(
        sort: Int,
        showOnlineRoutes: Boolean
    ): SavedRoutesFragment {
        val fragment =
            SavedRoutesFragment()
        val dataBundle = Bundle(2)
        dataBundle.putInt("sort", sort)
        dataBundle.putBoolean("showOnlineRoutes", showOnlineRoutes)
        fragment.arguments = dataBundle
        return fragment
    }


    /**
     * requireArguments throws if the fragment was created without arguments, so instances must
     * come from newInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sort = requireArguments().getInt("sort")
        showOnlineRoutes = requireArguments().getBoolean("showOnlineRoutes")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        Mapbox.getInstance(requireActivity(), "YOUR_MAPBOX_ACCESS_TOKEN")

        // Reset so a recreated view starts counting from zero instead of adding to an earlier
        // total.
        numberOfOfflineRoutes = 0
        routesDb = DbHelper(activity!!.applicationContext, "SavedRoutes")
        routesDb!!.openOrCreateDb()
        var numberOfRoutes: Int

        // Counts only the current user's routes, online or local depending on showOnlineRoutes.
        numberOfRoutes = routesDb!!.getNumberOfSavedRoutes(Helper.getUserData(requireContext())!!.id, showOnlineRoutes)
        routesDb!!.close()

        var view: View? = null

        // With zero routes, the empty layout is returned and no asynchronous loading starts.
        if (numberOfRoutes < 1) {
            view = inflater.inflate(R.layout.fragment_empty, container, false)
            val textView = view.findViewById<TextView>(R.id.textView)
            if (showOnlineRoutes)
                textView.text = getString(R.string.no_routes_saved_online)
            else
                textView.text = getString(R.string.no_routes_saved)
        } else {
            view = inflater.inflate(R.layout.fragment_saved_routes, container, false)
            mRecyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
            // Provisional; it is replaced once the routes arrive.
            mLinearLayoutManager = LinearLayoutManager(activity)
            mRecyclerView!!.layoutManager = mLinearLayoutManager

            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            val divider: Drawable? =
                ContextCompat.getDrawable(requireContext(), R.drawable.divider_list)
            dividerItemDecoration.setDrawable(divider!!)
            mRecyclerView!!.addItemDecoration(dividerItemDecoration)

            val userId = Helper.getUserData(activity!!.applicationContext)!!.id

            // The callback may fire after the fragment has been detached, which is why it checks
            // isAdded before touching the view or context.
            AsyncTasks.getAllSavedRoutes(
                userId,
                showOnlineRoutes, activity!!.applicationContext, requireActivity(), false,""
            ) { savedRoutes ->
                // the user may have left the screen while the routes were loading
                if (!isAdded) return@getAllSavedRoutes
                // A mutable copy: it is sorted below and handed to the adapter.
                val localSavedRoutes = savedRoutes?.toMutableList()
                // A null result leaves the list without an adapter.
                if (localSavedRoutes != null) {

                    // Set up the recyclerView
                    val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                    mRecyclerView!!.setHasFixedSize(true)
                    mRecyclerView!!.layoutManager = layoutManager

                    (context as MyRoutesActivity).setNumberOfRoutes(localSavedRoutes.size)

                    // This is a second asynchronous step nested inside the first, so isAdded is
                    // checked again in onList.
                    val offlineManager = OfflineManager.getInstance(requireActivity())
                    offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                        override fun onList(offlineRegions: Array<OfflineRegion>) {
                            if (!isAdded) return
                            // Mark routes whose map region has been downloaded
                            for (region in offlineRegions) {
                                // Any region whose metadata cannot be parsed as JSON, or lacks the
                                // key, is skipped by the catch without ending the loop.
                                try {
                                    val meta = region.metadata
                                    val metadataJson: String = String(meta, Charsets.UTF_8)
                                    val obj = JSONObject(metadataJson)
                                    val controlCode: String = obj.getString("Ostbelgien")

                                    // Regions are matched to routes by control code; a region with
                                    // no matching route is ignored.
                                    val localRoute: LocalSavedRoute? = localSavedRoutes.firstOrNull { r -> r.controlcode == controlCode }
                                    if (localRoute != null) {
                                        ++numberOfOfflineRoutes
                                        localRoute.offlineAvailable = true
                                    }
                                } catch (e: Exception) {

                                }
                            }

                            (context as MyRoutesActivity).setNumberOfflineRoutes(numberOfOfflineRoutes)

                            //Let's add the data to the recyclerView
                            if (localSavedRoutes.size > 1) {
                                // For example, with sort 3 and distances 5, 12 and 8, the order
                                // becomes 12, 8, 5. Lists with fewer than two items need no
                                // sorting.
                                when (sort) {
                                    1 -> localSavedRoutes.sortByDescending { it.added }
                                    2 -> localSavedRoutes.sortBy { it.added }
                                    3 -> localSavedRoutes.sortByDescending { it.distance }
                                    4 -> localSavedRoutes.sortBy { it.distance }
                                    5 -> localSavedRoutes.sortByDescending { it.name }
                                    6 -> localSavedRoutes.sortBy { it.name }
                                }
                            }

                            // The adapter receives this same list, so it shows the offline flags
                            // and order set above.
                            val adapter = RecyclerViewLocalSavedRoutes(activity!!, localSavedRoutes)
                            mRecyclerView!!.adapter = adapter

                            // The drag flags are 0 and the swipe flag is LEFT, so rows can only be
                            // swiped left and never dragged.
                            val swipeToDeleteCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                                override fun onSwiped(
                                    viewHolder: RecyclerView.ViewHolder,
                                    direction: Int
                                ) {
                                    // Rebinding the swiped row puts it back in view. The activity
                                    // then gets the route, its position and the adapter, and
                                    // handles it the same way as a long click.
                                    adapter.notifyItemChanged(viewHolder.adapterPosition)
                                    (context as MyRoutesActivity).onLocalRouteLongClick(localSavedRoutes.get(viewHolder.adapterPosition), viewHolder.adapterPosition, adapter)
                                }

                                override fun onMove(
                                    recyclerView: RecyclerView,
                                    viewHolder: RecyclerView.ViewHolder,
                                    target: RecyclerView.ViewHolder
                                ): Boolean {
                                    // Returning false rejects every move, so the list keeps its
                                    // order.
                                    return false
                                }
                            }
                            val itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
                            itemTouchHelper.attachToRecyclerView(mRecyclerView)
                        }

                        // When listing fails, no routes are flagged and no adapter is attached.
                        override fun onError(error: String) {
                        }
                    })
                }
            }
        }
        // Either the empty-state layout or the list layout, whichever the count selected.
        return view
    }


}
