/*
 * Holds the data for one segment: its distance, a Mapbox line annotation, track coordinates,
 * nodes, track ids, node and direction symbol annotations, and inline tracks. Every field starts
 * at zero, empty or null, so callers can fill it in step by step.
 */
package be.misano.infrastructure

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.Line
import com.mapbox.mapboxsdk.plugins.annotation.Symbol

class SegmentBetweenNodes {
    var distance: Double = 0.0
    /**
     * Stays null until a line annotation is assigned.
     */
    var line: Line? = null
    var track: ArrayList<LatLng> = ArrayList()
    var nodes: MutableList<Node> = ArrayList()
    var trackIds: MutableList<Int> = ArrayList()
    var nodeSymbols: MutableList<Symbol> = ArrayList()
    var directionSymbols: MutableList<Symbol> = ArrayList()
    var inlineTracks: List<TrackWithDirection> = ArrayList()
}
