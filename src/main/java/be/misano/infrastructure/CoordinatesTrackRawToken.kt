package be.misano.infrastructure

import com.google.gson.reflect.TypeToken

/**
 * Keeps the List<List<Double>> element types for Gson, which would otherwise lose them to erasure.
 */
class CoordinatesTrackRawToken : TypeToken<List<List<Double>>>()
