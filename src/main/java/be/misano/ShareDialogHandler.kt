/*
 * Starts sharing the activity's route when the share dialog returns "button1".
 */
package be.misano

import be.misano.infrastructure.AsyncTasks

class ShareDialogHandler(val activity: RouteDetailsActivity): Function1<String?, Unit> {
    override fun invoke(button: String?) {
        if (button == "button1") {
            // Throws if route, its fetchcode or its distance is null, because of the !!
            // assertions.
            AsyncTasks.shareRoute(1, 2, this.activity.route?.fetchcode!!, this.activity.route?.distance!!, this.activity.applicationContext, this.activity, true, this.activity.getString(R.string.shareRoute), ShareResultHandler(this))
        }
    }
}
