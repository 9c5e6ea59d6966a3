package app

import api.PropError
import functional.Either
import model.GPSLocation
import model.advertisements.Advertisement
import model.advertisements.AdvertisementId
import model.advertisements.Favorites
import unnamed.LocationFromGPS
import unnamed.VersionDB

/**
 * Each Loaded event carries, in init, the event that started its request, and its outcome as an
 * Either that holds PropError on failure.
 */
sealed class AppEvent() {

    //UserEvent
    data class ObserversLoaded(val init: AppEvent, val result: Either<PropError, Favorites>) : AppEvent()

    object LoadMoreObservers : AppEvent()
    data class MoreObserversLoaded(val init: AppEvent, val result: Either<PropError, Favorites>) : AppEvent()

    object RefreshObservers : AppEvent()
    data class RefreshObserversLoaded(val init: AppEvent, val result: Either<PropError, Favorites>) : AppEvent()

    //AddEvent
    data class LoadDetail(val id: AdvertisementId) : AppEvent()
    data class DetailLoaded(val init: AppEvent, val id: AdvertisementId, val result: Either<PropError, Advertisement>) : AppEvent()

    object ResetDetails : AppEvent()

    //Map Event
    object LoadActualVersionOfDB : AppEvent()
    object ResetVersionOfDB : AppEvent()

    data class ActualVersionOfDBLoaded(val init: AppEvent, val result: Either<PropError, VersionDB>) : AppEvent()
    /**
     * resetAfterLoad is true unless set; LocationFromGPSLoaded carries the same flag alongside its
     * result.
     */
    data class LoadLocationFromGPS(val gpsCoordination: GPSLocation, val resetAfterLoad : Boolean = true) : AppEvent()
    data class LocationFromGPSLoaded(val init: AppEvent, val resetAfterLoad: Boolean, val result: Either<PropError, LocationFromGPS> ) : AppEvent()
    object ResetLocationFromGPS : AppEvent()

    /**
     * resetAfterLoad is true unless set.
     */
    data class LoadMapMovement(val gpsCoordination: GPSLocation, val resetAfterLoad : Boolean = true) : AppEvent()

}
