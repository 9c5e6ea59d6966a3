/*
 * Supplies CleanRemoveReporter and then LoadReporters, in that order, as one event list.
 */
package app

object RemoveReporterEventsProvider : () -> List<AppEvent> {
    override fun invoke() = listOf<AppEvent>(AppEvent.CleanRemoveReporter, AppEvent.LoadReporters)
}
