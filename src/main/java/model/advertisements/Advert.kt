/*
 * Holds one advertisement's display data as an immutable value. Because it is a data class,
 * equals, hashCode, copy and component functions all work field by field, so two adverts with
 * identical fields compare equal.
 */
package model.advertisements

import hirondelle.date4j.DateTime
import java.net.URI

/**
 * Only photo and videos may be null, and a null videos differs from an empty list. photosCount and
 * videosCount are stored separately and are not computed from those lists.
 */
data class Advert(val id: AdvertisementId,
                  val title: String,
                  val content: String,
                  val price: String,
                  val priceText: List<String>,
                  val date: DateTime,
                  val location: String,
                  val top: Boolean,
                  val premium: Boolean,
                  val isPrivatePromo: Boolean,
                  val highlight: Boolean,
                  val hasObserver: Boolean,
                  val isFirm: Boolean,
                  val photo: URI?,
                  val street: String,
                  val discountPercent: Int,
                  val highlightPhotos: List<String>,
                  val videos: List<Video>?,
                  val isNew: Boolean,
                  val timeCreatedReal: Long,
                  val photosCount: Int,
                  val videosCount: Int)
