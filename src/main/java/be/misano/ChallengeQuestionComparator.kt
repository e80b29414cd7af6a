package be.misano

import be.misano.infrastructure.ChallengeItem

class ChallengeQuestionComparator<T> : Comparator<T> {

    /**
     * Case-sensitive string order on questionNl. A non-ChallengeItem argument throws
     * ClassCastException.
     */
    override fun compare(o: T, o1: T): Int {
        val cc0 = o as ChallengeItem
        val cc1 = o1 as ChallengeItem
        return compareValues(cc0.questionNl, cc1.questionNl)
    }
}
