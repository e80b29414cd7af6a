/*
 * Gson type token for a list of lists of doubles, used to parse raw coordinate route strings.
 */
package be.misano.infrastructure

import com.google.gson.reflect.TypeToken

class NetworkCoordinatesTrackRawType : TypeToken<MutableList<MutableList<Double>>>() {}
