/*
 * One map advert: its ID, coordinates, type and an optional label.
 */
package model.advertisements

data class AdvertsFromMapAdvert(
        val mapID: MapID,
        val lat: Double,
        val lon: Double,
        val label: String?,
        val type: AdvertType
)
