/*
 * Handles a tap on a POI symbol. It reads the integer id from the symbol's data and loads that
 * POI, in the app's language, from the "SavedRoutes" database. It then shows a two-button message
 * naming the POI, and only "button1" opens it.
 */
package be.misano

import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol

class PoiClickListener(private val owner: StyleLoadedListener) : OnSymbolClickListener {
    override fun onAnnotationClick(symbol: Symbol): Boolean {
        val poiId = symbol.data?.asJsonPrimitive?.asInt
        // The owner chain runs StyleLoadedListener, then MapReadyCallback, then
        // NetworkDataHandler.
        val networkDataHandler = owner.owner.owner
        val db = DbHelper(networkDataHandler.activity.applicationContext, "SavedRoutes")
        db.openOrCreateDb()
        // poiId!! throws when the symbol has no integer data. The database is closed right after
        // this lookup, before the dialog is shown.
        val poi = db.getPoiById(Helper.getLanguage(networkDataHandler.activity.applicationContext), poiId!!)
        db.close()
        val message = String.format(networkDataHandler.activity.getString(R.string.poiInfo),
                poi?.name)
        Helper.showMessageTwoButtons(message, networkDataHandler.activity.getString(R.string.rtpJa), networkDataHandler.activity.getString(R.string.rtpNee), networkDataHandler.activity, false) { result ->
            if (result == "button1")
            {
                networkDataHandler.activity.openPoi(poiId)
            }
        }
        // Returning true consumes the click.
        return true
    }
}
