/*
 * Supplies a one-element list holding the LoadReporters event on each call.
 */
package app

object AddReporterEventsProvider : () -> List<AppEvent.LoadReporters> {
    override fun invoke() = listOf(AppEvent.LoadReporters)
}
