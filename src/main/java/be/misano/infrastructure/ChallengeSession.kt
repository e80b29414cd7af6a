/*
 * Mutable session record; items starts null, not empty, so check it before iterating.
 */
package be.misano.infrastructure

class ChallengeSession  {
    var challengeId = 0
    var userId = 0
    var voucherId = 0
    var completed = 0
    var items : MutableList<ChallengeSessionItem>? = null
    var started : Long = 0
    var ended : Long = 0
    var score = 0
    var total_seconds = 0
}
