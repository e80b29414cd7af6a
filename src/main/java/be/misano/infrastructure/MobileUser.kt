/*
 * Holds one user account record as mutable properties, with no logic of its own.
 */
package be.misano.infrastructure

/**
 * All 25 properties are constructor vars, so each must be supplied on creation. Being a plain
 * class, two instances compare by identity, not by value.
 */
class MobileUser (
    var id: Int,
    var name: String,
    var firstName: String,
    var country: String,
    var email: String,
    var password: String,
    var registrationDate: Long,
    var newsLetter: Int,
    var terms: Int,
    var privacy: Int,
    var controlCode: String,
    var active: Int,
    var loginMethod: String,
    var appleKey: String,
    var fbKey: String,
    var googleKey: String,
    var androidSubscriptionEnddate : Long,
    var iosSubscriptionEnddate : Long,
    var websiteSubscriptionEnddate : Long,
    var postalCode: String,
    var birthYear: Int,
    var sex: String,
    var androidOrderId: String,
    var iOSOrderId: String,
    var websiteOrderId: Int)
