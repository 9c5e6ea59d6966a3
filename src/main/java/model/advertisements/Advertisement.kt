/*
 * Holds one advertisement as a single value with read-only properties: price figures, texts, date,
 * location, promotion and observer flags, photos, videos, the user, addresses, similar adverts and
 * a developer project.
 */
package model.advertisements

import hirondelle.date4j.DateTime
import java.net.URI
import model.Location
import model.Photo

/**
 * As a data class, equality and copy cover every constructor property, so two instances sharing an
 * id still differ if any field differs; the nullable fields may be absent.
 */
data class Advertisement(
        val id: AdvertisementId,
        val idCategory: Int,
        val title: String,
        val categoryName: String,
        val price: String,
        val priceText: List<String>,
        val priceForSquareMeter: Int?,
        val discountPercent: Int?,
        val content: String,
        val contentExtend: String,
        val contentOption: String,
        val date: DateTime,
        val location: Location,
        val active: Boolean,
        val top: Boolean,
        val premium: Boolean,
        val isPrivatePromo: Boolean,
        val tooltip: String?,
        val highlight: Boolean,
        val hasObserver: Boolean,
        val photos: List<Photo>,
        val params: List<HighlightParams>,
        val user: User,
        val url: URI,
        val priceNote: String?,
        val isObserverSubscribed: Boolean,
        val similarAdvertFilter: String,
        val headlineParams: List<HeadlineParam>,
        val similarAdvertList: List<Advert>,
        val addresses: List<Addresses>,
        val videos: List<Video>?,
        val showSellerAdvertisements: Boolean,
        val project: DevelopersProject?
)
