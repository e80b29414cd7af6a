/*
 * Takes the outcome of saving the shown route: a saved route replaces the activity's route,
 * updates the toolbar title, hides the save button and confirms, while null reports an error.
 */
package be.misano

import android.view.View

import be.misano.infrastructure.Helper
import be.misano.infrastructure.LocalSavedRoute

class SaveRouteResultHandler(private val parent: SaveRouteDialogHandler): Function1<LocalSavedRoute?, Unit> {
    override fun invoke(localSavedRoute: LocalSavedRoute?) {
        if (localSavedRoute != null) {
            // The returned route replaces the current one, so the title below shows the saved
            // name.
            this.parent.activity.route = localSavedRoute

            if (this.parent.activity.toolBar != null) {
                this.parent.activity.toolBar!!.setTitle(this.parent.activity.route?.name)
            }
            this.parent.activity.saveButton?.visibility = View.INVISIBLE
            var message = this.parent.activity.getString(R.string.okSaveRouteHike)
            Helper.showMessageOneButton(message, "OK", this.parent.activity, true)
        } else {
            var message = this.parent.activity.getString(R.string.errorSaveRoute)
            Helper.showMessageOneButton(message, "OK", this.parent.activity, true)
        }
    }
}
