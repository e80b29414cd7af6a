/*
 * Groups the nullable lists, user and score of one sync result; any part may be null.
 */
package be.misano.infrastructure

class SyncResultAppVfWk(
    var localsavedroutes: List<LocalSavedRoute>?,
    var user: MobileUser?,
    var poigroups: List<PoiGroupVfWk>?,
    var localChallenges: List<ChallengeGroupApp>?,
    var challenges: List<ChallengeGroup>?,
    var visitedTracks: List<TrackHandle>?,
    var lastCalculatedScore: ChallengeLastCalculatedScore?
)
