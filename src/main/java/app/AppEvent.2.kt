package app

import api.PropError
import functional.Either
import model.ImageDimensions
import model.advertisements.AdvertFromMapKey
import model.advertisements.Advertisements
import model.advertisements.AdvertsFromMap
import model.advertisements.MapID

/**
 * Sealed, so every event is declared here and a `when` over AppEvent can cover all cases without
 * an else branch.
 */
sealed class AppEvent {

    data class MoreSellerAdvertsLoaded(
        val init: AppEvent.LoadMoreSellerAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    data class RefreshSellerAdverts(
        val sellerHash: String,
        val dimensions: ImageDimensions,
    ) : AppEvent()

    /**
     * Holds the request event that started the refresh, so the handler gets back its seller hash
     * and dimensions with the result. A failed load arrives as the PropError side of the Either.
     */
    data class RefreshSellerAdvertsLoaded(
        val init: AppEvent.RefreshSellerAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    /*
 * ===================================================================================================================
 * Advert Search
 * ===================================================================================================================
 */

    data class LoadMoreAdverts(
        val dimensions: ImageDimensions,
    ) : AppEvent()

    data class MoreAdvertsLoaded(
        val init: AppEvent.LoadMoreAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()


    data class RefreshAdverts(
        val dimensions: ImageDimensions,
    ) : AppEvent()

    data class RefreshAdvertsLoaded(
        val init: AppEvent.RefreshAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    /*
     * ===================================================================================================================
     * Adverts from Map
     * ===================================================================================================================
     */

    data class LoadAdvertsFromMap(
        val key: AdvertFromMapKey,
    ) : AppEvent()

    /**
     * Carries both the triggering event and the key, so the result can be matched to the request
     * that asked for it.
     */
    data class AdvertsFromMapLoaded(
        val init: AppEvent.LoadAdvertsFromMap,
        val key: AdvertFromMapKey,
        val result: Either<PropError, AdvertsFromMap>
    ) : AppEvent()

    data class LoadAdvertsFromMapForSlider(
        val key: AdvertFromMapKey,
        val mapID: MapID,
        val imageDimensions: ImageDimensions
    ) : AppEvent()


}
