/*
 * Immutable record of one reporter's settings, notification preferences, counters and the adverts
 * it lists, compared by value.
 */
package model.advertisements

import model.Frequency

/**
 * Equality, hashing and copy cover every field, including the advertisements list.
 */
data class Reporter(val id: ReporterId, val name: String, val email: String,
                    val pushNotificationsEnabled: Boolean,
                    val emailNotificationsEnabled: Boolean,
                    val emailNotificationsFrequency: Frequency,
                    val lastTimeRequested: Long, val searches: String,
                    val changedAdsCount: Int, val isEnabled: Boolean,
                    val count: Int, val search: String,
                    val advertisements: List<ReporterAdvert>)
