/*
 * Dialog callback that finishes the route planner activity, regardless of the button clicked.
 */
package be.misano

class RouteplannerMapErrorHandler(private val activity: RouteplannerActivity): (String?) -> Unit{

    override fun invoke(clickedButton: String?) {
        activity.finish()
    }
}
