/*
 * Callback with an empty body, passed to the login dialog by ReportersAllFavouriteAction.
 */
package application.ui.reporters

object ReportersAllLoginDismissed : () -> Unit {

    override operator fun invoke() {
    }

}
