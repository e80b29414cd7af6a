package be.misano.infrastructure

/**
 * A map tile; path is "zoom/x/y".
 */
class Tile {
    var x: Int = 0
    var y: Int = 0
    var path: String = ""
}
