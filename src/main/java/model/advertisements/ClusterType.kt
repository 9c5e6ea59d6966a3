/*
 * Lists the four cluster kinds; because the constants are lowercase, Enum valueOf lookups must
 * match exactly.
 */
package model.advertisements

enum class ClusterType {
	location, geohash, street, unknown
}
