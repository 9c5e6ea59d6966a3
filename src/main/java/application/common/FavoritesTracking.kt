/*
 * Favourites analytics strings; the two action values equal DetailTracking's add and remove
 * actions.
 */
package application.common

object FavoritesTracking {
    const val CATEGORY = "oblubene"
    const val LABEL_DEFAULT = "default"
    const val ACTION_ADD_TO_FAVORITE = "pridat-do-oblubenych"
    const val ACTION_REMOVE_FAVORITE = "zrusit-oblubene"
}
