/*
 * Shows the route planner settings screen, always loaded from one fixed preference XML resource.
 */
package be.misano.fragments

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

import be.misano.R

class RouteplannerSettingsFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.routeplanner_preferences)
    }
}
