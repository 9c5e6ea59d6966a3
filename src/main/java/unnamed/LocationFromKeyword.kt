/*
 * Carries a code and status with a list of LocalityLocation entries.
 */
package unnamed

data class LocationFromKeyword(
    val code: Int,
    val status: String,
    val location: List<LocalityLocation>,
)
