package app

import api.PropError
import functional.Either
import model.advertisements.AddToFavourites
import model.advertisements.AdvertisementId
import model.advertisements.NotesForFavourites
import model.advertisements.RemoveFromFavourites
import model.advertisements.ReporterId
import model.advertisements.Reporters

/**
 * Sealed, so every exhaustive `when` over AppEvent must handle any new subclass.
 */
sealed class AppEvent {
    /**
     * init keeps the event that started the request, so a handler can match this outcome, a
     * PropError or the value, to its cause.
     */
    data class ObservAddToFav(
        val init: AppEvent,
        val id: AdvertisementId,
        val result: Either<PropError,AddToFavourites>,
    ): AppEvent()

    data class ObservRemoveFromFav(
        val init: AppEvent,
        val id: AdvertisementId,
        val result: Either<PropError,RemoveFromFavourites>,
    ): AppEvent()

    data class CleanAddToFav(
        val ids:List<AdvertisementId>,
    ): AppEvent()

    data class CleanRemoveFromFav(
        val ids:List<AdvertisementId>,
    ): AppEvent()

    data class UpdateNoteInFav(
        val advertId: AdvertisementId,
        val note: String,
    ): AppEvent()

    data class ObservUpdateNoteInFav(
        val init: AppEvent,
        val advertId: AdvertisementId,
        val result: Either<PropError,NotesForFavourites>,
    ): AppEvent()

    data class CleanUpdateNoteInFav(
        val advertIds:List<AdvertisementId>,
    ): AppEvent()

    //Reporters
    object LoadReporters: AppEvent()

    /**
     * Holds the same data as RefreshReportersLoaded; only the type tells a first load from a
     * refresh.
     */
    data class ReportersLoaded(
        val init: AppEvent,
        val result: Either<PropError,Reporters>,
    ): AppEvent()

    object ResetAndLoadReporters: AppEvent()

    object RefreshReporters: AppEvent()

    data class RefreshReportersLoaded(
        val init: AppEvent,
        val result: Either<PropError,Reporters>,
    ): AppEvent()

    data class LoadReportersDetail(
        val reporterId: ReporterId,
    ): AppEvent()
}
