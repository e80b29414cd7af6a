/*
 * Holds one route node's id, label and region.
 */
package be.misano.infrastructure

class SuggestedRouteApiNode(
    var id: Int,
    var label: String,
    var region: String
)
