/*
 * Holds route coordinates as double arrays plus a distance; they default to empty and zero.
 */
package be.misano.infrastructure

class QrRouteFreePlanner {
    var coordinates: List<DoubleArray> = ArrayList()
    var distance: Double = 0.0
}
