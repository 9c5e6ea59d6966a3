/*
 * Value type for a developer project; only the completion date may be null, and price and state
 * are plain strings.
 */
package model.advertisements

import hirondelle.date4j.DateTime

data class DevelopersProject(
	val advertisementsCount: Int,
	val dateCompletion: DateTime?,
	val idProject: DevelopersProjectId,
	val photo: String,
	val price: String,
	val state: String,
	val title: String
)
