/*
 * Sorts ClosestPoint values by ascending difference; an argument of any other type throws at the
 * cast.
 */
package be.misano

import be.misano.infrastructure.ClosestPoint

class ClosestPointDifferenceComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val pointA = a as ClosestPoint
        val pointB = b as ClosestPoint
        return compareValues(pointA.difference, pointB.difference)
    }
}
