/*
 * Groups a share url, a qr string and a route id.
 */
package be.misano.infrastructure

class ShareResult(
    var url: String,
    var qr: String,
    var routeId: String
)
