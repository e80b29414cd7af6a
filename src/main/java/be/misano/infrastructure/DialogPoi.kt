/*
 * Shows a dialog without a title that lists a caller-supplied RecyclerView adapter vertically,
 * with an OK button. The button closes the dialog and then asks the owning activity to show the
 * selected point of interest on the map. The activity must be a RouteplannerActivity, or the cast
 * in the OK handler throws ClassCastException.
 */
package be.misano.infrastructure

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import be.misano.R
import be.misano.RouteplannerActivity

class DialogPoi(private var activity: Activity, private var adapter : RecyclerView.Adapter<*>) :
        Dialog(activity, R.style.AppDialogMessage), View.OnClickListener {


    private var recyclerView: RecyclerView? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_poi)

        recyclerView = findViewById(R.id.recycler_view)
        mLayoutManager =
                LinearLayoutManager(activity)

        recyclerView?.layoutManager = mLayoutManager
         // specify an adapter
        recyclerView?.adapter = adapter

        val okButton = findViewById<Button>(R.id.buttonSelectorOk)
        okButton.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
         R.id.buttonSelectorOk -> {
            dismiss()
                    (activity as RouteplannerActivity).showSelectedPoiOnMap()
         }
        }
    }
}
