/*
 * Immutable record of a favorited advertisement; as a data class it gets value equality, copy and
 * componentN over all nineteen properties.
 */
package model.advertisements

import hirondelle.date4j.DateTime
import java.net.URI

/**
 * Only note, photo and videos are nullable; every other property must be supplied non-null.
 */
data class FavoriteAdvert(
	val id: AdvertisementId,
	val title: String,
	val content: String,
	val price: String,
	val priceText: List<String>,
	val date: DateTime,
	val location: String,
	val street: String,
	val discountPercent: Int,
	val note: String?,
	val isActive: Boolean,
	val photo: URI?,
	val top: Boolean,
	val premium: Boolean,
	val isPrivatePromo: Boolean,
	val highlight: Boolean,
	val photosCount: Int,
	val videosCount: Int,
	val videos: List<Video>?
)
