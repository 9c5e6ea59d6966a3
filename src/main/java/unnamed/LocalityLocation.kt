/*
 * Pairs an integer id and a type string with a LocalityGPS value.
 */
package unnamed

data class LocalityLocation(
    val id: Int,
    val gps: LocalityGPS,
    val type: String,
)
