/*
 * Immutable advert entry held by a reporter, with display flags and a date.
 */
package model.advertisements

import hirondelle.date4j.DateTime

/**
 * timeCreatedReal, location and photo are nullable.
 */
data class ReporterAdvert(val id: AdvertisementId, val title: String, val content: String, val price: String,
                          val top: Boolean, val isPrivatePromo: Boolean, val premium: Boolean, val date: DateTime, val timeCreatedReal: Long?,
                          val location: String?, val photo: String?)
