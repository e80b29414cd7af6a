/*
 * Shows any RecyclerView adapter as a vertical list inside a dialog with no title, using the
 * AppDialogMessage style. The adapter is passed in at construction and attached in onCreate, so
 * the adapter's own holders handle row clicks. The dialog's only control is the OK button, which
 * closes it.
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

class DialogSelector(private val activity: Activity, private val adapter : RecyclerView.Adapter<*>) : Dialog(activity, R.style.AppDialogMessage),View.OnClickListener
{
    private var recyclerView: RecyclerView? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Android throws if a window feature is requested after content has been set, so this call
        // must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_selector)
        recyclerView = findViewById(R.id.recycler_view)
        mLayoutManager = LinearLayoutManager(activity)
        recyclerView?.setLayoutManager(mLayoutManager)
        recyclerView?.setAdapter(adapter)

        findViewById<Button>(R.id.buttonSelectorOk).setOnClickListener(this)
    }

    override fun onClick(v: View)
    {
        when (v.id)
        {
            R.id.buttonSelectorOk ->
            {
                dismiss()
               return
            }
        }
    }
}
