package model.advertisements

/**
 *
 * @property code [Int]
 * @property status [String]
 */
data class RemoveFromFavourites(
    val code: Int,
    val status: String
)
