package app

import api.PropError
import filter.HistogramInfo
import functional.Either
import model.FilterItem
import model.FirebaseToken
import model.Frequency
import model.advertisements.RemoveReporters
import model.advertisements.ReporterId
import model.advertisements.UpdateReporters
import model.advertisements.UsersInfo

// Event variants for reporter updates and removals, user info, histograms, filter counts,
// previous searches and Firebase token refresh.
sealed class AppEvent {
    data class UpdateReporter(
        val name: String,
        val email: String?,
        val reporterId: ReporterId,
        val filter: Map<String, FilterItem>,
        val pushEnable: Boolean,
        val emailEnable: Boolean,
        val emailFrequency: Frequency
    ) : AppEvent()

    data class ObservUpdateReporter(
        val init: AppEvent,
        val result: Either<PropError, UpdateReporters>
    ) : AppEvent()

    /**
     * An object, so every use is the same instance and needs no data.
     */
    object CleanUpdateReporter : AppEvent()

    data class RemoveReporter(val reporterId: ReporterId) : AppEvent()

    /**
     * Unlike the other results, this also carries the ReporterId itself, so the id is at hand
     * without reading init or the result.
     */
    data class ObservRemoveReporter(
        val init: AppEvent,
        val id: ReporterId,
        val result: Either<PropError, RemoveReporters>
    ) : AppEvent()

    object CleanRemoveReporter : AppEvent()

    object LoadUserInfo : AppEvent()

    data class ObservUserInfo(
        val init: AppEvent,
        val result: Either<PropError, UsersInfo>
    ) : AppEvent()

    object LoadHistogram : AppEvent()

    data class LoadHistogramWithFilter(val filter: Map<String, FilterItem>) : AppEvent()
    data class ObservHistogram(val result: Either<PropError, HistogramInfo>) : AppEvent()

    data class LoadFilterCountWithFilter(val filter: Map<String, FilterItem>) : AppEvent()
    /**
     * Filter counts come back as HistogramInfo, the same type ObservHistogram uses, and neither
     * result carries an init event.
     */
    data class ObservFilterCount(val result: Either<PropError, HistogramInfo>) : AppEvent()
    data class RemoveFromPreviousSearches(val filter: Map<String, FilterItem>) : AppEvent()

    data class RefreshFirebaseToken(val token: FirebaseToken) : AppEvent()
}
