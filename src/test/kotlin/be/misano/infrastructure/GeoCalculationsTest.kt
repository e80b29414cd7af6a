/*
 * Checks GeoCalculations.calculateDistance in kilometres against fixed values.
 */
package be.misano.infrastructure

import org.junit.Assert.assertEquals
import org.junit.Test

class GeoCalculationsTest {
    @Test
    fun distanceIsHaversineOnTheAppsEarthRadius() {
        // One degree of latitude being 111.29 km implies an earth radius near 6376 km.
        assertEquals(111.29, GeoCalculations.calculateDistance(51.0, 4.0, 52.0, 4.0), 0.01)
        assertEquals(0.0, GeoCalculations.calculateDistance(51.03, 4.98, 51.03, 4.98), 1e-9)
        // along a parallel the distance shrinks with cos(latitude)
        assertEquals(111.29 * Math.cos(Math.toRadians(51.0)), GeoCalculations.calculateDistance(51.0, 4.0, 51.0, 5.0), 0.05)
    }
}
