/*
 * Holds a street-view camera position with double coordinates, heading, pitch and zoom.
 */
package model

data class StreetView(val latitude: Double, val longitude: Double, val heading: Int, val pitch: Int, val zoom: Int)
