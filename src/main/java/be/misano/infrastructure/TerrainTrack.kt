/*
 * Holds a track segment's id, distance, terrain label and coordinate lists.
 */
package be.misano.infrastructure

class TerrainTrack (var id: Int, var distance: Double, var terrain: String, var coordinates: List<List<Double>>)
