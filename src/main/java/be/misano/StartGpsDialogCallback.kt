/*
 * When the dialog reports "button1", this shows a loader dialog stored on the activity. After 2000
 * ms it runs EnableGpsRunnable on the main looper. Any other button value does nothing.
 */
package be.misano

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import be.misano.infrastructure.Helper.Companion.showLoader

class StartGpsDialogCallback (val activity: NavigationActivity): Function1<String?, Unit> {
    override fun invoke(btn: String?) {
        if(btn == "button1") {
            activity.loaderDialog = Dialog(activity, R.style.LoaderDialog)
            val loadMessage: CharSequence = activity.getString(R.string.getLocation)
            showLoader(loadMessage, activity.loaderDialog!!)
            Handler(Looper.getMainLooper()).postDelayed(EnableGpsRunnable(this), 2000)
        }
    }
}
