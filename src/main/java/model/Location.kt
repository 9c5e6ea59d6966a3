/*
 * Holds a named place with street, coordinates, and an optional district and street view.
 */
package model

data class Location(
    val name: String,
    val street: String,
    val latitude: Float,
    val longitude: Float,
    val districtName: String?,
    val streetView: StreetView?
)
