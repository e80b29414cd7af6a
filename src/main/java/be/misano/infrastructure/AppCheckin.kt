/*
 * Mutable data holder for a check-in's coordinates, app, platform and IP address.
 */
package be.misano.infrastructure

class AppCheckin(
	var latitude: Double,
	var longitude: Double,
	var app: String,
	var platform: String,
	var ip: String
)
