/*
 * Calls enableGPS on the dialog callback's activity, catching and ignoring any exception it
 * throws.
 */
package be.misano

class EnableGpsRunnable(val dialogCallback: StartGpsDialogCallback): Runnable {
    override fun run() {
        try {
            dialogCallback.activity.enableGPS()
        }catch(ex:Exception){}
    }
}
