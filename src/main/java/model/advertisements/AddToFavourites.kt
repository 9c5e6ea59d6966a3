/*
 * Holds the reply to adding an item to favourites.
 */
package model.advertisements

data class AddToFavourites(
        val code: Int,
        val status: String
)
