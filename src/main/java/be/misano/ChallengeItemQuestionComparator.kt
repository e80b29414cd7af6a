/*
 * Orders ChallengeItem values by questionNl through compareValues, which places null before any
 * value; a non-ChallengeItem argument throws ClassCastException.
 */
package be.misano

import be.misano.infrastructure.ChallengeItem
import java.util.Comparator

class ChallengeItemQuestionComparator<T>: Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(((a as ChallengeItem).questionNl), ((b as ChallengeItem).questionNl))
}
