/*
 * Handles the result of the distance input dialog for a generated loop route. Only a "button2"
 * press does anything. A numeric value inside the inclusive range held by the two IntRefs starts
 * AsyncTasks.getLoop from the chosen node over the activity's nodes and tracks, and
 * SurpriseMeRouteCallback receives the segments. Any other input shows a cancelable error message.
 */
package be.misano

import be.misano.infrastructure.AsyncTasks
import be.misano.infrastructure.Helper
import be.misano.infrastructure.InputDialogResult
import be.misano.infrastructure.Node
import kotlin.jvm.internal.Ref

/**
 * The bounds are IntRefs, and their elements are read when invoke runs rather than when the
 * callback is built.
 */
internal class SurpriseMeDialogCallback(val activity: RouteplannerActivity, private val minDistance: Ref.IntRef, private val maxDistance: Ref.IntRef, private val chosenNode: Node?) :
    Function1<InputDialogResult?, Unit> {

    public override operator fun invoke(resultObject: InputDialogResult?) {
        // Any other button source does nothing, and a null result throws on the !! assertion.
        if (resultObject!!.buttonSource == "button2") {
            if (Helper.isNumeric(resultObject.inputValue)) {
                val givenDistance = resultObject.inputValue.toInt()
                if (givenDistance >= minDistance.element && givenDistance <= maxDistance.element) {
                    val nodes = activity.networkData?.nodes!!
                    val tracks = activity.networkData?.tracks!!
                    // The loop search gets a window of two on each side of the requested distance,
                    // so 20 becomes 18 to 22.
                    AsyncTasks.getLoop(
                        nodes,
                        tracks,
                        chosenNode!!,
                        givenDistance - 2,
                        givenDistance + 2,
                            activity.applicationContext,
                        activity,
                        true,
                        activity.getString(R.string.calcRoute),
                        SurpriseMeRouteCallback(this)
                    )
                } else {
                    var errorMsg: String = activity.getString(R.string.loopErrorDistance)
                    // The message is filled with the minimum and maximum as its two format
                    // arguments.
                    errorMsg = java.lang.String.format(errorMsg, minDistance.element, maxDistance.element)

                    Helper.showMessageOneButton(errorMsg, "OK", activity, true)
                }
            } else {
                val errorMsg: String = activity.getString(R.string.rtpNotNumeric)

                Helper.showMessageOneButton(errorMsg, "OK", activity, true)
            }
        }
    }
}
