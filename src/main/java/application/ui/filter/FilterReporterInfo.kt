/*
 * Immutable record of optional name and email, notification toggles and email frequency.
 */
package application.ui.filter

import model.Frequency

data class FilterReporterInfo(
        val name: String?,
        val email: String?,
        val emailEnabled: Boolean,
        val pushEnabled: Boolean,
        val emailFrequency: Frequency
)
