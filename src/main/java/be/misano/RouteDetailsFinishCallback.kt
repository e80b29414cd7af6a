/*
 * Closes the route details activity for any result string, null included.
 */
package be.misano

class RouteDetailsFinishCallback(
        private val parent: FetchResultHandler
) : ((String?) -> Unit) {
    override fun invoke(result: String?) {
        parent.activity.finish()
    }
}
