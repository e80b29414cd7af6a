/*
 * Mutable holder for a place's name, postcode and coordinates, defaulting to empty and zero.
 */
package be.misano.infrastructure

class SearchPlace {
    var name : String = ""
    var postcode : String = ""
    var lat : Double = 0.0
    var lng : Double = 0.0

}
