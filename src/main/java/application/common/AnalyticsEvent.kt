/*
 * Holds one analytics category, action and label as strings.
 */
package application.common

data class AnalyticsEvent(
    val category: String,
    val action: String,
    val label: String
)
