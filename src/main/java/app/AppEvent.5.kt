package app

import api.PropError
import functional.Either
import login.InstanceKey
import model.FilterItem
import model.ImageDimensions
import model.Sort
import properties.StaticPage
import properties.StaticPageTypes
import unnamed.LocationFromGPS
import unnamed.LocationFromKeyword

/**
 * Every result event holds an Either, so a failed load arrives as a PropError value inside the
 * event rather than as a thrown exception.
 */
sealed class AppEvent {
	/**
	 * Being a data class, equality covers every field, including the nested init event and the
	 * result.
	 */
	data class LocationFromKeywordLoaded(
			val keyword: String,
			val init: AppEvent,
			val result: Either<PropError, LocationFromKeyword>
	): AppEvent()
	
	data class LoadLocationFromKeyword(val keyword: String): AppEvent()
	
	data class LoadLocationFromIds(val ids: List<Int>): AppEvent()
	data class LocationFromIdsLoaded(
			val ids: List<Int>,
			val init: AppEvent,
			val result: Either<PropError, LocationFromKeyword>
	): AppEvent()

	data class MapMovementLoaded(
			val init: AppEvent,
			val resetAfterLoad: Boolean,
			val result: Either<PropError, LocationFromGPS>
	): AppEvent()
	
	object ResetMapMovement: AppEvent()
	
	data class UpdateFilter(val filter: Map<String, FilterItem>, val dimensions: ImageDimensions): AppEvent()
	data class UpdateSort(val sort: Sort): AppEvent()
	
	data class LoadStaticPage(val type: StaticPageTypes): AppEvent()
	data class GetStaticPage(val type: StaticPageTypes, val page: Either<PropError, StaticPage>, val init: AppEvent): AppEvent()
	
	data class LoadInstanceKey(val initialEvent: AppEvent): AppEvent()
	data class InsKeyLoaded(val init: AppEvent, val result: Either<PropError, InstanceKey>): AppEvent()
}
