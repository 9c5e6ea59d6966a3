/*
 * Function object that returns the LoadReporters event on each call.
 */
package app

object LoadReportersSupplier : () -> AppEvent.LoadReporters {
    override fun invoke() = AppEvent.LoadReporters
}
