package be.misano

import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.LocalSavedRoute
import be.misano.infrastructure.RecyclerViewLocalSavedRoutes
import be.misano.infrastructure.RecyclerViewLocalSavedRoutesOffline
import be.misano.infrastructure.SavedRoutesPager

import com.google.android.material.tabs.TabLayout

/**
 * The user's saved routes in two tabs: all saved routes and the routes whose map is stored
 * offline. Both tabs are SavedRoutesPager fragments, which report their counts back here.
 */
class MyRoutesActivity : AppCompatActivity() {

    private var toolBar: Toolbar? = null
    private var pager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    private var adapter: SavedRoutesPager? = null
    private var tabposition = 0
    private var sortRoutes = 1
    private var sortOfflineRoutes = 1
    // -1 tells the offline tab that there are no offline routes at all
    private var offlineRoutes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_routes)

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = intent.getStringExtra("title")
        toolBar?.inflateMenu(R.menu.menu_items_routes)
        // Sort codes 1 to 6 as the fragments read them; each tab keeps its own order.
        toolBar?.setOnMenuItemClickListener { item ->
            val sort = when (item.itemId) {
                R.id.sort1 -> 1
                R.id.sort2 -> 2
                R.id.sort3 -> 3
                R.id.sort4 -> 4
                R.id.sort5 -> 5
                R.id.sort6 -> 6
                else -> 0
            }
            if (sort > 0) {
                if (tabposition == 0) sortRoutes = sort else sortOfflineRoutes = sort
                loadPager(tabposition)
            }
            true
        }

        val switchOnline = findViewById<CompoundButton>(R.id.switchShowOnlineRoutes)
        switchOnline?.isChecked = Helper.getShowOnlineRoutes(applicationContext)
        switchOnline?.setOnCheckedChangeListener { _, checked ->
            Helper.setShowOnlineRoutes(applicationContext, checked)
            offlineRoutes = 0
            loadPager(tabposition)
        }

        pager = findViewById(R.id.vpMyRoutes)
        // Both pages are made at once, so both tab titles get their counts.
        pager?.offscreenPageLimit = 1
        pager?.isUserInputEnabled = false

        tabLayout = findViewById(R.id.tab_layout)
        tabLayout?.addTab(tabLayout!!.newTab())
        tabLayout?.addTab(tabLayout!!.newTab())
        tabLayout?.tabGravity = TabLayout.GRAVITY_FILL
        setNumberOfRoutes(0)
        setNumberOfflineRoutes(0)
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabposition = tab.position
                pager?.setCurrentItem(tab.position, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        loadPager(0)
    }

    private fun loadPager(position: Int) {
        adapter = SavedRoutesPager(this, 2, sortRoutes, sortOfflineRoutes, offlineRoutes, Helper.getShowOnlineRoutes(applicationContext))
        pager?.adapter = adapter
        pager?.setCurrentItem(position, false)
    }

    fun setNumberOfRoutes(number: Int) {
        tabLayout?.getTabAt(0)?.text = getString(R.string.myRoutesTabSaved, number)
    }

    fun setNumberOfflineRoutes(number: Int) {
        tabLayout?.getTabAt(1)?.text = getString(R.string.myRoutesTabOffline, number)
    }

    /**
     * Called by the offline tab when no saved route has an offline map: that page is replaced by
     * the empty offline page. The saved routes page is left as it is.
     */
    fun resetOfflineRoutesFragment() {
        offlineRoutes = -1
        setNumberOfflineRoutes(0)
        adapter?.numberOfOfflineRoutes = -1
        adapter?.notifyItemChanged(1)
    }

    fun onLocalRouteClick(route: LocalSavedRoute) {
        openRoute(route, route.offlineAvailable)
    }

    fun onLocalRouteClickOffline(route: LocalSavedRoute) {
        openRoute(route, true)
    }

    private fun openRoute(route: LocalSavedRoute, offline: Boolean) {
        val intent = Intent(this, RouteDetailsActivity::class.java)
        intent.putExtra("routeId", route.id)
        intent.putExtra("offline", offline)
        startActivityForResult(intent, 1)
    }

    /**
     * RouteDetailsActivity answers "OfflineDownload" = true when a map was downloaded there, so the
     * offline tab is counted again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && data?.getBooleanExtra("OfflineDownload", false) == true) {
            offlineRoutes = 0
            loadPager(tabposition)
        }
    }

    /**
     * Rename ("button1") or delete ("button2") a saved route.
     */
    fun onLocalRouteLongClick(route: LocalSavedRoute, position: Int, adapter: RecyclerViewLocalSavedRoutes) {
        Helper.showInputRouteAction(route.name ?: "", this, true) { action ->
            if (action?.buttonSource == "button1") {
                Helper.showEditRouteDialog(getString(R.string.myRoutesRename), route, getString(R.string.rtpLoopCancel), getString(R.string.myRoutesSave), this, applicationContext, false) { result ->
                    // The dialog's save button has already stored the new name.
                    if (result?.buttonSource == "button2") {
                        adapter.updateItem(position, result.inputValue)
                    }
                }
            } else if (action?.buttonSource == "button2") {
                val routesDb = DbHelper(applicationContext, "SavedRoutes")
                routesDb.openOrCreateDb()
                routesDb.deleteSavedRoute(route.id)
                routesDb.close()
                val left = adapter.removeItem(position)
                setNumberOfRoutes(left)
                // An empty list or a route with an offline map changes what the tabs show.
                if (left == 0 || route.offlineAvailable) {
                    offlineRoutes = 0
                    loadPager(tabposition)
                }
            }
        }
    }

    /**
     * Deletes the offline map of a route; the route itself stays saved.
     */
    fun onLocalRouteLongClickOffline(route: LocalSavedRoute, position: Int, adapter: RecyclerViewLocalSavedRoutesOffline) {
        Helper.showInputDeleteOfflineMapRoute(getString(R.string.myRoutesDeleteOffline, route.name), this, true) { result ->
            if (result?.buttonSource == "button2" && route.controlcode != null) {
                AsyncTasks.deleteOfflineMap(route.controlcode!!, applicationContext, this, true, getString(R.string.myRoutesDeletingOffline)) { deleted ->
                    if (deleted) {
                        route.offlineAvailable = false
                        if (adapter.removeItem(position) == 0) {
                            resetOfflineRoutesFragment()
                        } else {
                            offlineRoutes = 0
                            loadPager(tabposition)
                        }
                    } else {
                        Helper.showMessageOneButton(getString(R.string.myRoutesDeleteOfflineError), getString(R.string.OK), this, true)
                    }
                }
            }
        }
    }
}
