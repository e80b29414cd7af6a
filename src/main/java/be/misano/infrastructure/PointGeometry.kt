/*
 * Point geometry whose coordinate list starts empty and is changed in place.
 */
package be.misano.infrastructure

class PointGeometry {
    var coordinates: MutableList<Double> = ArrayList()
}
