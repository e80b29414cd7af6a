/*
 * Inflates fragment_info as the info tab's view and keeps no state; passing false lets the
 * fragment manager attach the view itself.
 */
package be.misano.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import be.misano.R

/**
 * The info tab: a page about the app.
 */
class InfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }
}
