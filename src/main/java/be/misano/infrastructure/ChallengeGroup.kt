/*
 * Holds one challenge group from the REST server: names and descriptions per language, with only
 * the Dutch ones non-null, plus its challenges.
 */
package be.misano.infrastructure

class ChallengeGroup (
        var id:Int,
        var nameNl: String,
        var nameFr: String?,
        var nameDe: String?,
        var nameEn: String?,
        var descNl: String,
        var descFr: String?,
        var descDe: String?,
        var descEn: String?,
        var userId:Int,
        var active:Int,
        var price:Double,
        var version:Int,
        var challenges:List<Challenge>?,
        var customIcons: Int
)
