/*
 * Immutable data class that holds one reporter's adverts together with its search, notification
 * settings, paging and request time.
 */
package model.advertisements

import model.Frequency

/**
 * As a data class it gets equals, hashCode and copy from all eleven fields; count overrides the
 * Countable member and is stored as given.
 */
data class ReportersAdverts(val reporterId: ReporterId,
                            val advertisements: List<Advert>,
                            val name: String,
                            val email: String,
                            override val count: Int,
                            val search: String,
                            val pushNotificationsEnabled: Boolean,
                            val emailNotificationsEnabled: Boolean,
                            val emailNotificationsFrequency: Frequency,
                            val page: Int,
                            val lastTimeRequested: Long) :
        Countable
