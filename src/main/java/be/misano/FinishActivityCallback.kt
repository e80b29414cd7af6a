/*
 * Callback that finishes the held NavigationActivity, ignoring the string it receives, even null.
 */
package be.misano

internal class FinishActivityCallback(private val activity: NavigationActivity) : (String?) -> Unit {

    override fun invoke(s: String?) {
        activity.finish()
    }
}
