/*
 * Latitude and longitude pair attached to each parsed locality.
 */
package unnamed

data class LocalityGPS(
	val latitude: Double,
	val longitude: Double
)
