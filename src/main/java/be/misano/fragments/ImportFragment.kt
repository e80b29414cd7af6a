/*
 * Lets the user import a route by scanning a QR code or by typing a route code, then opens the
 * screen that fits the downloaded route. The scan button starts a portrait barcode scanner through
 * the hosting activity. The import button checks connectivity, may ask for a route name, and
 * passes the code to downloadRouteByCode. That method fetches the route asynchronously and
 * branches on the result's node_coords value, either showing an error dialog or starting
 * RouteDetailsActivity or RouteplannerActivity.
 */
package be.misano.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.Fragment

import be.misano.CaptureActivityPortrait
import be.misano.R
import be.misano.RouteDetailsActivity
import be.misano.RouteplannerActivity
import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Helper

import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso

class ImportFragment: Fragment() {

    //Defining variables
    private var imgBackground: ImageView? = null
    private var btnOpenQrCode:Button? = null
    private var btnOpenCode: Button? = null
    /**
     * Public and nullable; it is assigned only in onViewCreated, so reading it before the view
     * exists gives null.
     */
    var txtCode: EditText? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching to container, because the fragment manager adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_import, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Finding views
        imgBackground = view.findViewById(R.id.imv_SplashBackground)
        btnOpenQrCode = view.findViewById(R.id.openQrCodeScanner)
        btnOpenCode = view.findViewById(R.id.importRouteCode)
        txtCode = view.findViewById(R.id.routeCode)

        //Setting view items
        Picasso.get()
            .load(R.drawable.splash_background)
            .fit()
            .into(imgBackground)

        //Defining event triggers
        btnOpenQrCode?.setOnClickListener {
            // The integrator is built on the activity, so the scan result goes to the activity's
            // onActivityResult, not to this fragment.
            val qrScanner = IntentIntegrator(requireActivity())
            qrScanner.setBeepEnabled(false)
            qrScanner.setCameraId(0)
            qrScanner.setPrompt(getString(R.string.scan_qr_message))
            qrScanner.setBarcodeImageEnabled(false)
            // The portrait capture activity and the locked orientation together keep the scanner
            // from rotating.
            qrScanner.setCaptureActivity(CaptureActivityPortrait::class.java)
            qrScanner.setOrientationLocked(true)
            qrScanner.initiateScan()
        }

        btnOpenCode?.setOnClickListener {
            // Without a connection, no lookup is attempted and only a one-button message is shown.
            if (Helper.isOnline(requireContext())) {
                val routecode = txtCode?.text.toString().trim()
                // A code containing this marker, in any letter case, first opens a save-route
                // dialog that asks for a name. The route is downloaded only when the result
                // reports buttonSource "button2", so a null result or any other button cancels the
                // import.
                if (routecode.lowercase().contains("prowk")) {
                    val title = getString(R.string.saveRouteQr)
                    Helper.showSaveRouteDialog(title,
                        getString(R.string.rtpLoopCancel),
                        getString(R.string.ga_verder),
                        requireActivity(),
                        false
                    ) { result ->
                        if (result?.buttonSource == "button2")
                            downloadRouteByCode(routecode, result.inputValue)
                    }
                } else {
                    // Every other code is downloaded at once with an empty route name.
                    downloadRouteByCode(routecode, "");
                }
            } else {
                Helper.showMessageOneButton(getString(R.string.routecodeNoInternet), getString(R.string.OK), requireActivity(), true)
            }
        }
    }

    /**
     * The callback receives null on failure. Otherwise node_coords acts as a status: "no_route"
     * and "notGood" show invalid-code messages, "freeroute" opens route details, "nodes" opens the
     * route planner, and any other value shows the generic import error.
     */
    fun downloadRouteByCode(routecode: String, routename: String) {
        AsyncTasks.getRouteByCode(routecode, routename, requireContext(), requireActivity(), true, getString(R.string.fetchRoute)) { newRoute ->
            if (newRoute == null) {
                Helper.showMessageOneButton(getString(R.string.errorRouteImport), getString(R.string.OK), requireActivity(), true)
            } else {
                if (newRoute.node_coords == "no_route") {
                    Helper.showMessageOneButton(getString(R.string.routeCodeInvalid), getString(R.string.OK), requireActivity(), true)
                } else {
                    if (newRoute.node_coords == "notGood") {
                        Helper.showMessageOneButton(getString(R.string.roueCodeNotValid), getString(R.string.OK), requireActivity(), true)
                    }

                    else if (newRoute.node_coords == "freeroute") {
                        val intent = Intent(requireActivity(), RouteDetailsActivity::class.java)
                        // The details screen receives only the route id and its offline flag, not
                        // the route object.
                        intent.putExtra("routeId", newRoute.id)
                        intent.putExtra("offline", newRoute.offlineAvailable)
                        startActivity(intent)
                    }
                    else if (newRoute.node_coords == "nodes") {
                        val intent = Intent(requireActivity(), RouteplannerActivity::class.java)
                        // The !! makes a "nodes" result with a null fetchcode throw here; the
                        // planner receives the fetch code rather than the route itself.
                        intent.putExtra("fetchcodeRoute", newRoute.fetchcode!!)
                        intent.putExtra("title", getString(R.string.titleWandelrouteplanner))
                        startActivity(intent)
                    }
                    else {
                        Helper.showMessageOneButton(getString(R.string.errorRouteImport), getString(R.string.OK), requireActivity(), true)
                    }
                }
            }
        }
    }
}
