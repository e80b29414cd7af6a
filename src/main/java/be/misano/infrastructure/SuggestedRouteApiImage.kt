package be.misano.infrastructure

class SuggestedRouteApiImage(
    var url: String,
    var copyrightNl: String,
    var titleNl: String,
    var copyrightEn: String,
    var titleEn: String,
    var copyrightFr: String,
    var titleFr: String,
    var copyrightDe: String,
    var titleDe: String
)
