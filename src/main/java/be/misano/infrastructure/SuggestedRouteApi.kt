/*
 * Holds one suggested route's data: names and descriptions in four languages, a start position and
 * address, gpx text, nodes, images, terrain tracks and path points. The lists and distanceToMe are
 * nullable and may be absent.
 */
package be.misano.infrastructure

class SuggestedRouteApi(
    var id: Int,
    var nameNl: String,
    var nameEn: String,
    var nameFr: String,
    var nameDe: String,
    var totalDistance: Double,
    var startLatitude: Double,
    var startLongitude: Double,
    var street: String,
    var nr: String,
    var postalCode: String,
    var place: String,
    var descriptionNl: String,
    var descriptionEn: String,
    var descriptionFr: String,
    var descriptionDe: String,
    var gpx: String,
    var fetchCode: String,
    var nodes: List<SuggestedRouteApiNode>?,
    var images: List<SuggestedRouteApiImage>?,
    var pathGpx: String,
    var lastUpdate: Long,
    var kind: String,
    var terrainTracks: List<TerrainTrack>?,
    var verified: Int,
    var path: List<DoubleArray>?,
    var distanceToMe: Double?
)
