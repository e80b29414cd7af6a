/*
 * Reacts to the outcome of loading network data for the route planner activity. A null result
 * shows a non-cancelable message, and its handler depends on whether a fetch code route was
 * requested. A non-null result is stored on the activity and used to build the POI type dialog.
 * Only after that is the map requested asynchronously, with a MapReadyCallback that receives this
 * handler.
 */
package be.misano

import be.misano.infrastructure.DialogPoi
import be.misano.infrastructure.DialogPoiAdapter
import be.misano.infrastructure.Helper
import be.misano.infrastructure.LastLocation
import be.misano.infrastructure.NetworkData

class NetworkDataHandler(val activity: RouteplannerActivity, val lastLoc: LastLocation?) : Function1<NetworkData?, Unit> {
    override fun invoke(networkDataResult: NetworkData?) {
        if (networkDataResult == null && activity.fetchcodeRoute != null) {
            val noValidFC = activity.getString(R.string.noValidFetchCode)

            // cancelable is false, so leaving this message is left to
            // RouteplannerFetchCodeErrorHandler.
            Helper.showMessageOneButtonWithCallback(noValidFC, "OK", activity, cancelable = false, callback = RouteplannerFetchCodeErrorHandler(activity))
        } else if (networkDataResult == null) {
            val noMap = activity.getString(R.string.rtpErrorMap)

            Helper.showMessageOneButtonWithCallback(noMap, "OK", activity, cancelable = false, callback = RouteplannerMapErrorHandler(activity))
        } else {
            activity.networkData = networkDataResult

            // Both networkData and its poiTypes are asserted with !!, so a result whose poiTypes
            // is null throws a NullPointerException here.
            val adapterPoiTypes = DialogPoiAdapter(activity.networkData!!.poiTypes!!.toMutableList(), activity.poiTypesToShow, R.drawable.ic_check_primary, activity.routeMode, activity, activity.applicationContext);
            activity.dialogPoi = DialogPoi(activity, adapterPoiTypes)

            activity.mapView.getMapAsync(MapReadyCallback(this))
        }
    }
}
