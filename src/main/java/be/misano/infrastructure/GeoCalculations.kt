/*
 * Computes the great-circle distance between two points given in degrees, using the haversine
 * formula. The result is in kilometres, based on an Earth radius of 6376.5.
 */
package be.misano.infrastructure

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class GeoCalculations {

        companion object{

            fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
                val rlat1 = lat1 * (PI/180)
                val rlat2 = lat2 * (PI/180)

                val dlon = lon2 * (PI/180) - lon1 * (PI/180)
                val dlat = lat2 * (PI/180) - lat1 * (PI/180)

                val a =  sin(dlat/2).pow(2.0) +
                         cos(rlat1) * cos(rlat2) * sin(dlon/2).pow(2.0)

                // For example, (0,0) to (0,1) gives a ≈ 7.6e-5 and c ≈ 0.01745 rad, so the result
                // is about 111.3 km.
                val c = 2 * atan2(sqrt(a), sqrt(1-a))

                val er = 6376.5
                // radius van de Aarde

                return c * er
            }
        }
}
