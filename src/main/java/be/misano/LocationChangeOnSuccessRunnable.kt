/*
 * Runnable that clears the location from the map and re-enables the location button, ignoring any
 * exception.
 */
package be.misano

class LocationChangeOnSuccessRunnable(private val callback: RouteplannerActivity.LocationChangeListeningActivityLocationCallback) : Runnable
{
    override fun run()
    {
        try {
            callback.activity.removeLocationFromMap()
            callback.activity.btnLocation?.isEnabled = true
        }
        catch(_: Exception){}
    }
}
