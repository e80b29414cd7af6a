/*
 * Runs on the UI thread after PoiVisibilityTask has filtered the POIs. It creates one map symbol
 * per visible POI through the activity's POI symbol manager.
 */
package be.misano

import com.google.gson.JsonPrimitive
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions

internal class PoiSymbolsUiTask(private val outerTask: PoiVisibilityTask) : Function1<RouteplannerActivity, Unit> {
    override fun invoke(it: RouteplannerActivity) {
        // Adds nothing while visiblePoi is null (no network data or POI list loaded yet).
        outerTask.activity.visiblePoi?.forEach({
            // The icon is looked up as "poi_" plus the type id, for example "poi_3" for type 3.
            // The POI id is attached as the symbol's data.
            outerTask.activity.symbolManagerPoi.create(
                SymbolOptions()
                    .withLatLng(LatLng(it.lat, it.lon))
                    .withIconImage("poi_" + it.type_id.toString())
                    .withIconSize(0.5f)
                    .withData(JsonPrimitive(it.id))).setSymbolSortKey(2.0f)
        })
    }
}
