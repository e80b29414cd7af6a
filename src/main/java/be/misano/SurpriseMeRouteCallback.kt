/*
 * Draws the loop route returned by the distance dialog, or shows a non-cancelable no-route message
 * when the result is null. On success it clears the map, then records the start node. For each
 * segment, it adds the end node, track and remaining nodes to the activity and stores the segment
 * itself. Finally it updates the total distance.
 */
package be.misano

import be.misano.infrastructure.Helper
import be.misano.infrastructure.SegmentBetweenNodes

internal class SurpriseMeRouteCallback(private val dialogCallback: SurpriseMeDialogCallback) :
    Function1<List<SegmentBetweenNodes>?, Unit> {

    public override operator fun invoke(segments: List<SegmentBetweenNodes>?) {
        if (segments == null) {
            val locationNotFoundMsg = dialogCallback.activity.getString(R.string.noRouteFound)

            Helper.showMessageOneButtonWithCallback(locationNotFoundMsg, "OK", dialogCallback.activity, false, callback = SurpriseMeIgnore)
        } else {
            dialogCallback.activity.clearMap()
            // The start node is added once here with no segment. An empty segment list throws on
            // first().
            dialogCallback.activity.clickedNodes.add(segments.first().nodes.first())
            dialogCallback.activity.addSelectedNode(segments.first().nodes.first(), null)
            segments.forEach {
                dialogCallback.activity.clickedNodes.add(it.nodes.last())
                dialogCallback.activity.drawTrack(it)

                // Ignore the first, because that node has already been added.
                for (i in 1 until it.nodes.count()) {
                    dialogCallback.activity.addSelectedNode(it.nodes[i], it)
                }
                dialogCallback.activity.addedSegments.add(it)
            }
            dialogCallback.activity.setTotalDistance()
        }
    }
}
