package be.misano.infrastructure

//Model classes for REST client
class ChallengeGroupApp (
        var id:Int,
        var name: String,
        var desc: String,
        var numberRoutes: Int,
        var numberChallenges: Int,
        var userid: Int,
        var added: Long,
        var active: Int,
        var version: Int,
        var price:Double,
        var places: String,
        var customIcons: Int
)
