package be.misano

class RouteDetailsFinishCallback(
        private val callback: FetchResultHandler
) : ((String?) -> Unit) {
    /**
     * The result is ignored. Every outcome closes the activity.
     */
    override fun invoke(result: String?) {
        callback.activity.finish()
    }
}
