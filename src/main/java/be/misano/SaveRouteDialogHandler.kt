/*
 * Reacts to the save-route dialog: on "button2" it renames the activity's route to the entered
 * text and starts the save.
 */
package be.misano

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.InputDialogResult

class SaveRouteDialogHandler(val activity: RouteDetailsActivity): Function1<InputDialogResult?, Unit> {
    override fun invoke(result: InputDialogResult?) {
        if (result?.buttonSource == "button2") {
            // The safe call above fails for a null result, so result is smart-cast non-null here;
            // route must be non-null or !! throws.
            this.activity.route!!.name = result.inputValue
            // save
            AsyncTasks.saveShownRoute(this.activity.route!!, this.activity.addedSegments, this.activity.applicationContext, this.activity, true, this.activity.getString(R.string.saveroutestate), SaveRouteResultHandler(this))
        }
    }
}
