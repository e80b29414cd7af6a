/*
 * Supplies fragments for a ViewPager2 with mNumOfTabs pages. Position 1 gets the map fragment, and
 * every other position gets a list fragment built with the sorting value.
 */
package be.misano.infrastructure

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import be.misano.fragments.SuggestedRoutesFragment
import be.misano.fragments.SuggestedRoutesMapFragment

class SuggestedRoutesPager(
    fa: FragmentActivity,
    private var mNumOfTabs: Int,
    private var sorting: Int
) : FragmentStateAdapter(fa) {
    override fun getItemCount(): Int {
        return mNumOfTabs
    }

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 ->  {
                SuggestedRoutesFragment().newInstance(sorting)
            }

            1 -> {
                SuggestedRoutesMapFragment()
            }
            else -> {
                SuggestedRoutesFragment().newInstance(sorting)
            }
        }
    }
}
