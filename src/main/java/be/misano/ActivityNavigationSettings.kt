/*
 * Hosts NavigationSettingsFragment and passes it four boolean flags taken from the intent. When
 * isChallenge is set, the play theme is applied, along with window styling and a different toolbar
 * colour. The theme has to be applied before the layout is inflated.
 */
package be.misano

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import be.misano.fragments.NavigationSettingsFragment
import be.misano.infrastructure.Helper

class ActivityNavigationSettings : AppCompatActivity() {

    private var toolBar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each flag defaults to false when the caller does not supply it.
        val hasNodes = intent.getBooleanExtra("hasNodes", false)
        val isChallenge = intent.getBooleanExtra("isChallenge", false)
        val isVirtualNetwork = intent.getBooleanExtra("isVirtualNetwork", false)
        val hasDownloadedInstructions = intent.getBooleanExtra("hasDownloadedInstructions", false)
        // setTheme has to come before setContentView, because a theme only affects views inflated
        // after it is set.
        if (isChallenge) setTheme(R.style.MyThemePlay)

        setContentView(R.layout.activity_navigation_settings)

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = getString(R.string.navSettings)

        if (isChallenge) {
            Helper.setPlayTheme(window, applicationContext)

            toolBar?.setBackgroundColor(resources.getColor(R.color.playRoutesSecondColor2))
        }

        // Display the fragment as the main content.
        if (savedInstanceState == null) {
            // The fragment is added only on first creation. After a recreation, the fragment
            // manager restores the existing fragment, so adding it again would put a second copy
            // in the container.
            val navigationSettingsFragment =
                NavigationSettingsFragment()
            navigationSettingsFragment.hasNodes = hasNodes
            navigationSettingsFragment.isChallenge = isChallenge
            navigationSettingsFragment.isVirtualNetwork = isVirtualNetwork
            navigationSettingsFragment.hasDownloadedInstructions = hasDownloadedInstructions
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.pref_container, navigationSettingsFragment)
            transaction.commit()
        }
    }

}
