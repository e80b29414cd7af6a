package be.misano

/**
 * Closes navigation once the map error message is confirmed: without network data there is no
 * route to follow. The button result is not read.
 */
class NavigationMapErrorCallback(val dataHandler: NavigationNetworkDataHandler): Function1<String?, Unit> {
    override fun invoke(result: String?) {
        dataHandler.activity.finish()
    }
}
