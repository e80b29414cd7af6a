/*
 * Orders ChallengeItem values by questionNl through compareValues, where a null question sorts
 * first; any other type fails the cast.
 */
package be.misano

import be.misano.infrastructure.ChallengeItem

class ChallengeQuestionComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        val first = o1 as ChallengeItem
        val second = o2 as ChallengeItem
        return compareValues(first.questionNl, second.questionNl)
    }
}
