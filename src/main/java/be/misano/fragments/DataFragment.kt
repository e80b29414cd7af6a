/*
 * Shows the stored user profile in a form. Once the view exists, onViewCreated binds each widget
 * and reads a MobileUser from Helper. It copies that user's text values into the fields and sets
 * the newsletter box. Both spinners are disabled and filled from string arrays, then moved to the
 * index that matches the stored code.
 */
package be.misano.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

import androidx.fragment.app.Fragment

import be.misano.R
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser

class DataFragment : Fragment() {

    private var txtVoornaam: EditText? = null
    private var txtFamilienaam: EditText? = null
    private var mailField: EditText? = null
    private var txtPostalCode: EditText? = null
    private var txtBirthYear: EditText? = null
    private var agreeNewsletter: CheckBox? = null
    private var chooseSex: Spinner? = null
    private var chooseCountry: Spinner? = null
    /**
     * Assigned in onViewCreated; every read uses safe calls, so a null user still lets the method
     * finish.
     */
    private var userData: MobileUser? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        resources.let { view.background = it.getDrawable(R.drawable.splash_background, null) }

        mailField = view.findViewById(R.id.email)
        txtVoornaam = view.findViewById(R.id.txtVoornaam)
        txtFamilienaam = view.findViewById(R.id.txtFamilienaam)
        chooseCountry = view.findViewById(R.id.spnCountry)
        agreeNewsletter = view.findViewById(R.id.newsletterCheckBox)
        txtPostalCode = view.findViewById(R.id.postal_code)
        txtBirthYear = view.findViewById(R.id.birthyear)
        chooseSex = view.findViewById(R.id.spnSex)

        // The !! throws unless the fragment is attached to an activity at this point.
        userData = Helper.getUserData(activity?.applicationContext!!)

        mailField?.setText(userData?.email)
        txtVoornaam?.setText(userData?.firstName)
        txtFamilienaam?.setText(userData?.name)
        // The postal code is inserted into the postalData1 format string, so the field shows that
        // resource's text around the value.
        txtPostalCode?.setText(String.format(getString(R.string.postalData1), userData?.postalCode))
        txtBirthYear?.setText(String.format(getString(R.string.birthData1), userData?.birthYear.toString()))

        // Only a stored value of exactly 1 ticks the box; any other number, or no user, leaves it
        // unchecked.
        agreeNewsletter?.isChecked = userData?.newsLetter == 1

        // Profile data is shown read-only
        chooseCountry?.isEnabled = false
        chooseCountry?.isClickable = false
        chooseSex?.isEnabled = false
        chooseSex?.isClickable = false

        val countries: Array<String> = resources.getStringArray(R.array.Countries)
        // The adapter must be set before the setSelection calls below, since those positions index
        // into these entries.
        val countryAdapter = ArrayAdapter(requireActivity(), R.layout.custom_spinner_item, countries)
        chooseCountry?.adapter = countryAdapter

        val sexes: Array<String> = resources.getStringArray(R.array.Sexes)
        val sexAdapter = ArrayAdapter(requireActivity(), R.layout.custom_spinner_item, sexes)
        chooseSex?.adapter = sexAdapter

        // Positions must follow the order of the Sexes array, e.g. "mevrouw" selects 2, the third
        // entry; any other value leaves the spinner's default.
        when {
            userData?.sex == "none" -> chooseSex?.setSelection(0)
            userData?.sex == "deheer" -> chooseSex?.setSelection(1)
            userData?.sex == "mevrouw" -> chooseSex?.setSelection(2)
            userData?.sex == "x" -> chooseSex?.setSelection(3)
        }

        when {
            // Same scheme for Countries, e.g. "nl" selects 3, so reordering the array changes what
            // is shown.
            userData?.country == "none" -> chooseCountry?.setSelection(0)
            userData?.country == "be" -> chooseCountry?.setSelection(1)
            userData?.country == "de" -> chooseCountry?.setSelection(2)
            userData?.country == "nl" -> chooseCountry?.setSelection(3)
            userData?.country == "fr" -> chooseCountry?.setSelection(4)
            userData?.country == "lu" -> chooseCountry?.setSelection(5)
            userData?.country == "wo" -> chooseCountry?.setSelection(6)
        }
    }
}
