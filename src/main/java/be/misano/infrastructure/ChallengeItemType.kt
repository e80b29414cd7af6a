/*
 * Mutable id plus four names; only nameNl must be non-null.
 */
package be.misano.infrastructure

class ChallengeItemType (id: Int, nameNl: String, nameFr: String?, nameDe: String?, nameEn: String?) {
    var id = id
    var nameNl = nameNl
    var nameFr = nameFr
    var nameDe = nameDe
    var nameEn = nameEn
}
