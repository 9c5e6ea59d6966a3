/*
 * Immutable value holding a cluster's map identifier, count, coordinates, optional viewport and
 * type.
 */
package model.advertisements

data class Cluster(
	val mapID: MapID,
	val count: Int,
	val lat: Double,
	val lon: Double,
	val viewport: Viewport?,
	val type: ClusterType
)
