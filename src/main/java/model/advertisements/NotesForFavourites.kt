/*
 * Holds the reply's code, its status and a note that may be null.
 */
package model.advertisements

data class NotesForFavourites(
    val code: Int,
    val status: String,
    val note: String?
)
