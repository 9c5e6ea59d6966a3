/*
 * Returns the LoadReporters event on each call, exactly as LoadReportersSupplier does.
 */
package app

object LoadReportersSupplier2 : () -> AppEvent.LoadReporters {
    override fun invoke() = AppEvent.LoadReporters
}
