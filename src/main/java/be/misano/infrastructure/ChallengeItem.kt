/*
 * Describes one item of a challenge: its question per language (Dutch and English non-null), a map
 * position, up to four answers, timing and points, and the user's score and completion data.
 */
package be.misano.infrastructure

class ChallengeItem (
		var id:Int,
		var typeId:Int,
		var challengeId:Int,
		var questionNl: String,
		var questionFr: String?,
		var questionDe: String?,
		var questionEn: String,
		var latitude:Double,
		var longitude:Double,
		var answer1:String,
		var answer2:String?,
		var answer3:String?,
		var answer4:String?,
		var node1:String?,
		var node2:String?,
		var timeInSecs:Int,
		var points:Int,
		var rank:Int,
		var type:ChallengeItemType?,
		var pointsScored:Int,
		var challengeCompletedTimeStamp:Long,
		var secsToComplete:Int,
		var completed:Int
)
