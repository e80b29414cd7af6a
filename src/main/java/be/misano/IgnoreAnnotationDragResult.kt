/*
 * Button-click callback that ignores which button was clicked and does nothing.
 */
package be.misano

object IgnoreAnnotationDragResult: (String?) -> Unit {

    override fun invoke(clickedButton: String?) {
    }
}
