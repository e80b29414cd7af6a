/*
 * Builds the navigation settings screen from one of five preference XML resources, chosen by four
 * public flags. The flags are read only in onCreatePreferences, so they must be set before that
 * runs.
 */
package be.misano.fragments

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

import be.misano.R

class NavigationSettingsFragment: PreferenceFragmentCompat() {
    var hasNodes = false;
    var isChallenge = false;
    var isVirtualNetwork = false;
    var hasDownloadedInstructions = false;

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Branch order matters: a route with nodes that is a challenge wins first, and without
        // nodes only the downloaded-instructions flag decides. For example, hasNodes true,
        // isChallenge false, isVirtualNetwork true and downloaded true give preferences4; with
        // isVirtualNetwork false it falls to the default.
        if (hasNodes && isChallenge) {
            addPreferencesFromResource(R.xml.navigation_preferences1)
        } else if (!hasNodes) {
            if (hasDownloadedInstructions){
                addPreferencesFromResource(R.xml.navigation_preferences5)
            }else {
                addPreferencesFromResource(R.xml.navigation_preferences2)
            }
        } else if (isVirtualNetwork && hasDownloadedInstructions) {
            addPreferencesFromResource(R.xml.navigation_preferences4)
        } else {
            addPreferencesFromResource(R.xml.navigation_preferences)
        }
    }
}
