/*
 * Button callback that accepts a button source and does nothing.
 */
package be.misano

object NodeClickNoRouteIgnore : Function1<String?, Unit> {
    override fun invoke(buttonSource: String?) {
    }
}
