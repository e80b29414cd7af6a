/*
 * Mutable score, rank and challenge id; all default to zero, allowing no-argument construction.
 */
package be.misano.infrastructure

class ChallengeLastCalculatedScore (calculatedScore: Int = 0, calculatedRank: Int = 0, challengeId: Int = 0) {
    var calculatedScore = calculatedScore
    var calculatedRank = calculatedRank
    var challengeId = challengeId
}
