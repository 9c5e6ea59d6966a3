/*
 * Function object that returns the RefreshObservers event on each call.
 */
package app

object RefreshObserversProvider : () -> AppEvent.RefreshObservers {
    override fun invoke() = AppEvent.RefreshObservers
}
