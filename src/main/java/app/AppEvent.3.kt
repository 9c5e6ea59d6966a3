package app

import api.PropError
import functional.Either
import model.ImageDimensions
import model.advertisements.AdvertFromMapKey
import model.advertisements.Advertisements
import model.advertisements.AdvertsForSlider
import model.advertisements.DevelopersProjectId
import model.advertisements.MapID

/**
 * Sealed, so an exhaustive when over AppEvent fails to compile until a new subclass is handled.
 * Each result event carries the request that triggered it in init, so a handler can pair a result
 * with its request. MoreDevelopersProjectAddsLoaded takes its project id only from init.projectId.
 */
sealed class AppEvent {

    /** Advertisements from a map were loaded for a map slider. */
    data class AdvertsFromMapLoadedForSlider(
        val init: LoadAdvertsFromMapForSlider,
        val key: AdvertFromMapKey,
        val mapID: MapID,
        val result: Either<PropError, AdvertsForSlider>,
    ) : AppEvent()

    /** More advertisements for a map slider need to be loaded from a certain map. */
    data class LoadAdvertsFromMapForSliderLoadMore(
        val key: AdvertFromMapKey,
        val mapID: MapID,
        val imageDimensions: ImageDimensions,
    ) : AppEvent()

    /** More advertisements from a map were loaded for a map slider. */
    data class AdvertsFromMapLoadedForSliderLoadMore(
        val init: LoadAdvertsFromMapForSliderLoadMore,
        val key: AdvertFromMapKey,
        val mapID: MapID,
        val result: Either<PropError, AdvertsForSlider>,
    ) : AppEvent()

    /** Advertisements of a developers' project need to be loaded. */
    data class LoadDevelopersProjectAdds(
        val projectId: DevelopersProjectId,
        val dimensions: ImageDimensions,
    ) : AppEvent()

    /** Advertisements of a developers' project were loaded. */
    data class LoadedDevelopersProjectAdds(
        val init: LoadDevelopersProjectAdds,
        val projectId: DevelopersProjectId,
        val result: Either<PropError, Advertisements>,
    ) : AppEvent()

    /** More advertisements of a developers' project need to be loaded. */
    data class LoadMoreDevelopersProjectAdds(
        val projectId: DevelopersProjectId,
        val dimensions: ImageDimensions,
    ) : AppEvent()

    /** More advertisements of a developers' project were loaded. */
    data class MoreDevelopersProjectAddsLoaded(
        val init: LoadMoreDevelopersProjectAdds,
        val result: Either<PropError, Advertisements>,
    ) : AppEvent()

    /**
     * Carries no data, so one shared instance serves every dispatch and compares equal only to
     * itself.
     */
    object LoadObservers : AppEvent()

}
