package application.ui.detail

/**
 * Does nothing when invoked. It fills the callback slot of favouriteLoginDialog.
 */
object FavouriteLoginCallback : () -> Unit {
    override fun invoke() {

    }
}
