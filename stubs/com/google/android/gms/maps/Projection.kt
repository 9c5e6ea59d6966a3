// Stand-in for Google Maps' Projection (com.google.android.gms.maps), which needs Google Play services:
// converts between map coordinates and screen pixels with the Web Mercator projection of 256 dp tiles.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Unlike the real projection, this one has no bearing or tilt to account for, so screen and map
 * axes always line up and the visible region is an upright rectangle.
 */
class Projection internal constructor(
    camera: CameraPosition,
    private val width: Int,
    private val height: Int,
    density: Float
) {
    private val worldSize = worldSize(camera.zoom, density)
    private val centerX = mercatorX(camera.target.longitude) * worldSize
    private val centerY = mercatorY(camera.target.latitude) * worldSize

    /** Every corner is (0, 0) until the map view has been laid out. */
    val visibleRegion: VisibleRegion
        get() = if (width == 0 || height == 0) LatLng(0.0, 0.0).let { VisibleRegion(it, it, it) }
        else VisibleRegion(fromScreen(0f, height.toFloat()), fromScreen(0f, 0f), fromScreen(width.toFloat(), 0f))

    fun toScreenLocation(location: LatLng): Point = Point(
        (mercatorX(location.longitude) * worldSize - centerX + width / 2.0).roundToInt(),
        (mercatorY(location.latitude) * worldSize - centerY + height / 2.0).roundToInt()
    )

    internal fun fromScreen(x: Float, y: Float): LatLng = LatLng(
        latitude((centerY + y - height / 2.0) / worldSize),
        longitude((centerX + x - width / 2.0) / worldSize)
    )

    internal companion object {
        fun worldSize(zoom: Float, density: Float) = 256.0 * density * 2.0.pow(zoom.toDouble())

        fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

        fun mercatorY(latitude: Double): Double {
            val sin = sin(Math.toRadians(latitude.coerceIn(-85.0511, 85.0511)))
            return 0.5 - ln((1 + sin) / (1 - sin)) / (4 * PI)
        }

        fun longitude(x: Double) = (x * 360.0 - 180.0).let { if (it > 180.0) it - 360.0 else it }

        fun latitude(y: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * y))))

        /** The camera that shows bounds whole in a width × height view, padding pixels inside its edges. */
        fun fit(bounds: LatLngBounds, width: Int, height: Int, padding: Int, density: Float): CameraPosition {
            val west = mercatorX(bounds.southwest.longitude)
            val east = mercatorX(bounds.northeast.longitude).let { if (it < west) it + 1.0 else it }
            val north = mercatorY(bounds.northeast.latitude)
            val south = mercatorY(bounds.southwest.latitude)
            val base = worldSize(0f, density)
            val zoom = log2(min(
                (width - 2 * padding).coerceAtLeast(1) / ((east - west) * base),
                (height - 2 * padding).coerceAtLeast(1) / ((south - north) * base)
            ))
            return CameraPosition(LatLng(latitude((north + south) / 2), longitude((west + east) / 2)), zoom.toFloat())
        }
    }
}
