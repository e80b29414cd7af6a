/*
 * Pairs a point-of-interest type's numeric id with its name.
 */
package be.misano.infrastructure

class PoiTypeVfWk {
    var id: Int = 0
    var name: String = ""
}
