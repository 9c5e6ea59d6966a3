/*
 * A closed set of filter content cases: three singleton objects with no data, plus UpdateReporter,
 * which carries one reporter's settings.
 */
package model

import model.advertisements.ReporterId

sealed class FilterContent {
    object NoAnimation : FilterContent()
    object Discovery : FilterContent()
    object AddReporter : FilterContent()

    /**
     * Name and email may be null, and filter maps string keys to FilterItem values.
     */
    data class UpdateReporter(
        val name: String?,
        val email: String?,
        val reporterId: ReporterId,
        val filter: Map<String, FilterItem>,
        val emailEnabled: Boolean,
        val pushEnabled: Boolean,
        val emailFrequency: Frequency
    ) : FilterContent()
}
