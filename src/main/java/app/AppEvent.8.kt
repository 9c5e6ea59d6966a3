package app

import api.PropError
import functional.Either
import model.FilterItem
import model.Frequency
import model.advertisements.AddReporters
import model.advertisements.ReporterDetail
import model.advertisements.ReporterId

/**
 * Sealed, so a `when` used as an expression over these events must cover every subclass; adding
 * one fails compilation until each such match handles it.
 */
sealed class AppEvent {

	// Reporter
	data class ObservReporterDetail(val init: AppEvent, val reporterId: ReporterId, val result: Either<PropError, ReporterDetail>) : AppEvent()
	/**
	 * Result events keep the request that triggered them in `init` and carry either a PropError or
	 * the loaded detail.
	 */
	data class MoreReportersDetailLoaded(val init: AppEvent, val reporterId: ReporterId, val result: Either<PropError, ReporterDetail>) : AppEvent()
	data class RefreshReportersDetailLoaded(val init: AppEvent, val reporterId: ReporterId, val result: Either<PropError, ReporterDetail>) : AppEvent()

	// Reporter Config
	object ResetReportersDetail : AppEvent()
	data class LoadMoreReportersDetail(val reporterId: ReporterId, ) : AppEvent()
	data class RefreshReportersDetail(val reporterId: ReporterId) : AppEvent()
	data class AddReporter(val name: String, val email: String?, val pushEnable: Boolean, val emailEnable: Boolean, val emailFrequency: Frequency) : AppEvent()
	data class AddReporterWithFilter(
		val name: String, 
		val email: String?, 
		val filter: Map<String, FilterItem>,
		val pushEnable: Boolean, 
		val emailEnable: Boolean, 
		val emailFrequency: Frequency) : AppEvent()
	data class ObservAddReporter(val init: AppEvent, val result: Either<PropError, AddReporters>) : AppEvent()
	object CleanAddReporter : AppEvent()
}
