/*
 * Shows the hosting activity's suggested routes as a vertical list with dividers, ordered by a
 * sort code. newInstance puts the code in the arguments bundle, and onCreate reads it back.
 * onCreateView then takes the route list from SuggestedRoutesActivity, sorts it and binds it
 * through RecyclerViewSuggestedRoutes.
 */
package be.misano.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.misano.R
import be.misano.SuggestedRoutesActivity
import be.misano.infrastructure.RecyclerViewSuggestedRoutes
import be.misano.infrastructure.SuggestedRouteApi

class SuggestedRoutesFragment : Fragment() {

    var mRecyclerView: RecyclerView? = null
    private var mLinearLayoutManager: LinearLayoutManager? = null
    var allRoutes: MutableList<SuggestedRouteApi> = mutableListOf()
    /**
     * Sort code read from the arguments; 0 or any value outside 1 to 6 keeps the activity's order.
     */
    var sort = 0


    /**
     * Called on an existing instance but returns a new fragment; the "sort" key must match the one
     * onCreate reads.
     */
    fun newInstance(sort: Int): SuggestedRoutesFragment {
        val fragment = SuggestedRoutesFragment()
        val args = Bundle(1)
        args.putInt("sort", sort)
        fragment.arguments = args
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no bundle was set, so the fragment needs arguments such as
        // those from newInstance; a missing key yields 0.
        sort = requireArguments().getInt("sort")
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_suggested_routes, container, false)
        mRecyclerView = view.findViewById<RecyclerView>(R.id.fragment_suggested_routes)


        // Setup
        mLinearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.layoutManager = mLinearLayoutManager


        // Divider line between the list items
        val mDividerItemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        mDividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(requireContext(), R.drawable.divider_list)!!
        )
        mRecyclerView!!.addItemDecoration(mDividerItemDecoration)


        // Setup
        val mLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        mRecyclerView!!.setHasFixedSize(true)
        mRecyclerView!!.layoutManager = mLayoutManager

        // The context must be a SuggestedRoutesActivity with non-null routes, or the cast or !!
        // throws; this is the activity's own list, so sorting reorders it there too.
        allRoutes = (context as SuggestedRoutesActivity).routes!!

        // Odd codes sort descending and even codes ascending: 1 and 2 by id, 3 and 4 by
        // totalDistance, 5 and 6 by nameNl; for example, code 4 turns distances 12, 3, 7 into 3,
        // 7, 12.
        when(sort) {
            1 -> if (allRoutes.size > 1) allRoutes.sortByDescending { s -> s.id }
            2 -> if (allRoutes.size > 1) allRoutes.sortBy { s -> s.id }
            3 -> if (allRoutes.size > 1) allRoutes.sortByDescending { s -> s.totalDistance }
            4 -> if (allRoutes.size > 1) allRoutes.sortBy { s -> s.totalDistance }
            5 -> if (allRoutes.size > 1) allRoutes.sortByDescending { s -> s.nameNl }
            6 -> if (allRoutes.size > 1) allRoutes.sortBy { s -> s.nameNl }
        }

        val mAdapter = RecyclerViewSuggestedRoutes(requireActivity(), allRoutes)
        mRecyclerView!!.adapter = mAdapter
        return view
    }
}
