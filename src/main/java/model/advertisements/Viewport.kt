/*
 * Bounding box given by south-west and north-east latitude/longitude corners.
 */
package model.advertisements

data class Viewport (
        val southWestLat: Double,
        val southWestLon: Double,
        val northEastLat: Double,
        val northEastLon: Double
)
