package be.misano

class NavigationActivityStartGps1Runnable(val outer: NavigationActivityStartGps1): Runnable {
    override fun run() {
        try {
            // Runs on the main looper. Any exception from enabling GPS is ignored.
            outer.activity.enableGPS()
        }catch(ex:Exception){}
    }
}
