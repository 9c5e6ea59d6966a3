package app

import api.PropError
import functional.Either
import model.ImageDimensions
import model.advertisements.AdvertisementId
import model.advertisements.Advertisements

// Event types for loading adverts, last adverts and seller adverts, with their results.

sealed class AppEvent {

    data class LoadAdverts(val dimensions: ImageDimensions) : AppEvent()

    /**
     * Data class equality and hashCode compare ids by array reference, not by contents, so two
     * events holding equal ids are not equal.
     */
    data class LoadLastAdverts(
        val ids: Array<Long>,
        val dimensions: ImageDimensions
    ) : AppEvent()

    /**
     * init keeps the request that produced this result; result holds either a PropError or the
     * adverts.
     */
    data class AdvertsLoaded(
        val init: LoadAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    data class LastAdvertsLoaded(
        val init: LoadLastAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    data class ResetAndLoadAdverts(val dimensions: ImageDimensions) : AppEvent()

    data class LoadSellerAdvertsForAd(
        val id: AdvertisementId,
        val sellerHash: String,
        val dimensions: ImageDimensions
    ) : AppEvent()

    /**
     * init is a LoadSellerAdverts, so the ad's id is carried separately in id.
     */
    data class SellerAdvertsForAdLoaded(
        val init: LoadSellerAdverts,
        val id: AdvertisementId,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    data class LoadSellerAdverts(
        val sellerHash: String,
        val dimensions: ImageDimensions
    ) : AppEvent()

    data class SellerAdvertsLoaded(
        val init: LoadSellerAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    data class LoadMoreSellerAdverts(
        val sellerHash: String,
        val dimensions: ImageDimensions
    ) : AppEvent()

}
