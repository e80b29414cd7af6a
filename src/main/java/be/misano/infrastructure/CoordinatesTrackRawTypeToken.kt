/*
 * Captures the generic type List<List<Double>> so Gson can deserialize nested coordinate pairs.
 */
package be.misano.infrastructure

import com.google.gson.reflect.TypeToken

internal class CoordinatesTrackRawTypeToken:TypeToken<List<List<Double>>>()
