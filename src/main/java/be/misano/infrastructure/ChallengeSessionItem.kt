/*
 * Mutable per-item session record; every field starts at zero until set.
 */
package be.misano.infrastructure

class ChallengeSessionItem  {
    var challengeItemId = 0
    var pointsScored = 0
    var challengeCompletedTimeStamp : Long = 0
    var secsToComplete = 0
    var completed = 0
}
