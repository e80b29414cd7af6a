/*
 * Carries a drag outcome: a success flag, segments, a message and a new Node.
 */
package be.misano.infrastructure

class DragResult {

    var dragOk = false
    var segments : List<SegmentBetweenNodes>? = null
    var message = ""
    var newNode = Node()
}
