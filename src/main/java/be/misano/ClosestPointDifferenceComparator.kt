package be.misano

import be.misano.infrastructure.ClosestPoint

class ClosestPointDifferenceComparator<T> : Comparator<T> {

    /**
     * Orders by ascending difference. A non-ClosestPoint argument throws ClassCastException.
     */
    override fun compare(o: T, o1: T): Int {
        val cc0 = o as ClosestPoint
        val cc1 = o1 as ClosestPoint
        return compareValues(cc0.difference, cc1.difference)
    }
}
