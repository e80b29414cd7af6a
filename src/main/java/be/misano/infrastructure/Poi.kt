package be.misano.infrastructure

/**
 * A point of interest (table poi). Text fields stay null where the row has none.
 */
class Poi {
    var id: Int = 0
    var name: String? = null
    var desc: String? = null
    var website: String? = null
    var poitype: String? = null
    var poigroup: String? = null
    var lat: Double = 0.0
    var lon: Double = 0.0
    var image_url: String? = null
    var type_id: Int = 0
    var group_order: Int = 0
    var place: String? = null
    var street: String? = null
    var housenumber: String? = null
    var postal_code: String? = null
}
