/*
 * Carries a code and status with one LocalityLocation, which may be null.
 */
package unnamed

data class LocationFromGPS(
    val code: Int,
    val status: String,
    val location: LocalityLocation?,
)
