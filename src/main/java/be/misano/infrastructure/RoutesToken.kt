package be.misano.infrastructure

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for reading a JSON array as List<OnlineNavSegment>.
 */
class RoutesToken : TypeToken<List<OnlineNavSegment>>()
