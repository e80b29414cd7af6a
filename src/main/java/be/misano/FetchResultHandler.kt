/*
 * Handles fetched route data: null shows a message whose callback wraps this handler, while any
 * other result is stored and the map requested.
 */
package be.misano

import be.misano.infrastructure.Helper
import be.misano.infrastructure.NetworkData

class FetchResultHandler(val activity: RouteDetailsActivity): Function1<NetworkData?, Unit> {
    override fun invoke(data: NetworkData?) {
        if (data == null) {
            val message = this.activity.getString(R.string.noValidFetchCode)
            Helper.showMessageOneButtonWithCallback(message, "OK", this.activity, false, callback = RouteDetailsFinishCallback(this))
        } else {
            // Kept on the activity as well as passed straight to the map callback below.
            this.activity.networkData = data
            this.activity.mapView.getMapAsync(RouteMapReadyCallback(this, data))
        }
    }
}
