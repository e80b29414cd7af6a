/*
 * A named, ranked POI group with its POI types and a POI count.
 */
package be.misano.infrastructure

class PoiGroupVfWk {
    var id: Int = 0
    var name: String? = null
    var ranking: Int = 0
    var dataset: Int = 0
    var poiTypes: List<PoiTypeVfWk>? = null
    var numberOfPoi: Int = 0
}
