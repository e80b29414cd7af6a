/*
 * Supplies the pages of a ViewPager2 for saved routes: page 0 lists online routes and page 1
 * offline ones. Each is built through newInstance with its sort setting and the showOnlineRoutes
 * flag. The fragments created for those two pages are kept in public fields so the host can reach
 * them.
 */
package be.misano.infrastructure

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import be.misano.fragments.SavedRoutesFragment
import be.misano.fragments.SavedRoutesFragmentOffline

class SavedRoutesPager(fa: FragmentActivity, tabs: Int, sortSavedRoutes: Int,
                       sortOfflineRoutes: Int,offlineRoutes: Int, showOnlineRoutes: Boolean) : FragmentStateAdapter(fa) {
    private var mNumOfTabs = tabs
    private var sortingSavedRoutes = sortSavedRoutes
    private var sortingOfflineRoutes = sortOfflineRoutes
    var savedRoutesFragment: SavedRoutesFragment? = null
    var offlineRoutesFragment: SavedRoutesFragmentOffline? = null
    var numberOfOfflineRoutes = offlineRoutes
    var showOnlineRoutes = showOnlineRoutes

    //0 = online, 1 = offline
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 ->{
                SavedRoutesFragment().newInstance(sortingSavedRoutes, showOnlineRoutes).also { savedRoutesFragment = it }
            }
            1 -> SavedRoutesFragmentOffline().newInstance(sortingOfflineRoutes, numberOfOfflineRoutes, showOnlineRoutes).also { offlineRoutesFragment = it }
            else -> SavedRoutesFragment().newInstance(sortingSavedRoutes, showOnlineRoutes)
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
        // Mirrors getItemId. Example: with 2 tabs and numberOfOfflineRoutes -1, the ids are 0 and
        // 2, so the old id 1 is no longer contained and its fragment is dropped.
        return (0 until mNumOfTabs).any { getItemId(it) == itemId }
    }
}
