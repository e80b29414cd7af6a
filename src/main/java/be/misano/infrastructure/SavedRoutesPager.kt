package be.misano.infrastructure

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import be.misano.fragments.SavedRoutesFragment
import be.misano.fragments.SavedRoutesFragmentOffline

/**
 * Two-tab pager for saved routes. The sorting, offline-count and online flags are handed to each
 * fragment when it is created.
 */
class SavedRoutesPager(fa: FragmentActivity, tabs: Int, sortFragmentA: Int,
                       sortFragmentB: Int,offlineRoutes: Int, showOnlineRoutes: Boolean) : FragmentStateAdapter(fa) {
    private var mNumOfTabs = tabs
    private var sortingFragmentA = sortFragmentA
    private var sortingFragmentB = sortFragmentB
    var fragmentA: SavedRoutesFragment? = null
    var fragmentB: SavedRoutesFragmentOffline? = null
    var numberOfOfflineRoutes = offlineRoutes
    var showOnlineRoutes = showOnlineRoutes

    //0 = online, 1 = offline
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 ->{
                // The reference is replaced each time the pager creates the fragment again.
                SavedRoutesFragment().newInstance(sortingFragmentA, showOnlineRoutes).also { fragmentA = it }
            }
            1 -> SavedRoutesFragmentOffline().newInstance(sortingFragmentB, numberOfOfflineRoutes, showOnlineRoutes).also { fragmentB = it }
            else -> SavedRoutesFragment().newInstance(sortingFragmentA, showOnlineRoutes)
        }
    }

    override fun getItemCount(): Int {
        return mNumOfTabs
    }

    // The offline page gets another id once numberOfOfflineRoutes is -1, so notifyItemChanged(1)
    // replaces that page alone by the empty one.
    override fun getItemId(position: Int): Long {
        return if (position == 1 && numberOfOfflineRoutes == -1) mNumOfTabs.toLong() else position.toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        return (0 until mNumOfTabs).any { getItemId(it) == itemId }
    }
}
