/*
 * Process-wide holder for one ChallengeGroup, null until something assigns it.
 */
package be.misano.singletons

import be.misano.infrastructure.ChallengeGroup

object ActiveChallenge {
    var challengeGroup: ChallengeGroup? = null
}
