/*
 * Dialog callback that closes the route planner activity, whichever button was clicked.
 */
package be.misano

class RouteplannerFetchCodeErrorHandler(private val activity: RouteplannerActivity): (String?) -> Unit{

    override fun invoke(clickedButton: String?) {
        activity.finish()
    }
}
