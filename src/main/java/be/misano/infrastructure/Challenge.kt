package be.misano.infrastructure

//Model classes for rest client
class Challenge(
    var id:Int,
    var nameNl: String,
    var nameFr: String?,
    var nameDe: String?,
    var nameEn: String?,
    var descNl: String,
    var descFr: String?,
    var descDe: String?,
    var descEn: String?,
    var startPoint:String,
    var latitude:Double,
    var longitude:Double,
    var distance:Double,
    var routedata:String,
    var groupId:Int,
    var added:Long,
    var edited:Long,
    var completed:Int,
    var rank:Int,
    var place:String,
    var items:List<ChallengeItem>?,
    var data1:String?,
    var data2:String?
)
