/*
 * Shows the route planner settings screen: it inflates the activity layout, titles the toolbar
 * and, on a first launch only, adds the settings fragment into the preference container.
 */
package be.misano

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import be.misano.fragments.RouteplannerSettingsFragment

class RouteplannerSettingsActivity : AppCompatActivity() {

    private var toolBar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routeplanner_settings)

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = getString(R.string.settingsRouteplannerTitle)

        // Display the fragment as the main content.
        if (savedInstanceState == null) {
            // When the activity is recreated, the fragment manager restores the fragment itself,
            // so adding it again would stack a second copy.
            val mFragment = RouteplannerSettingsFragment()
            val mFragmentManager = supportFragmentManager
            val mFragmentTransaction = mFragmentManager.beginTransaction()
            mFragmentTransaction.add(R.id.pref_container, mFragment)
            mFragmentTransaction.commit()
        }
    }
}
