/*
 * Captures the generic type List<OnlineNavSegment> so Gson can deserialize it.
 */
package be.misano.infrastructure

import com.google.gson.reflect.TypeToken

internal class OnlineNavSegmentsTypeToken:TypeToken<List<OnlineNavSegment>>()
