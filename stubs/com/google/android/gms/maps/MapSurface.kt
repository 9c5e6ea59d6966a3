// Stands in for the map view that Google Maps' SupportMapFragment shows (Google Play services draws it):
// a plain background with the markers on it. A tap clicks the top marker under it, or the map; a drag
// pans the camera.
package com.google.android.gms.maps

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.google.android.gms.maps.model.Marker
import kotlin.math.hypot

@SuppressLint("ViewConstructor")
internal class MapSurface(context: Context, private val map: GoogleMap) : View(context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var tapAt: Pair<Float, Float>? = null

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(if (map.mapType == GoogleMap.MAP_TYPE_SATELLITE) Color.rgb(74, 93, 58) else Color.rgb(232, 228, 220))
        map.markers.sortedBy { it.zIndex }.forEach { marker ->
            val drawable = marker.icon?.drawable(context) ?: return@forEach
            drawable.bounds = iconBounds(marker, drawable.intrinsicWidth, drawable.intrinsicHeight)
            drawable.alpha = (marker.alpha * 255).toInt().coerceIn(0, 255)
            drawable.draw(canvas)
        }
    }

    /** An icon sits centred above its position, like the real map's default anchor. */
    private fun iconBounds(marker: Marker, width: Int, height: Int): Rect {
        val point = map.projection.toScreenLocation(marker.position)
        return Rect(point.x - width / 2, point.y - height, point.x + width / 2, point.y)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                lastX = event.x
                lastY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (map.uiSettings.isScrollGesturesEnabled) {
                val started = !dragging && hypot(event.x - downX, event.y - downY) > touchSlop
                if (started) dragging = true
                if (dragging) {
                    val target = map.projection.fromScreen(width / 2f - (event.x - lastX), height / 2f - (event.y - lastY))
                    map.move(map.cameraPosition.copy(target = target), if (started) GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE else null)
                    lastX = event.x
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> if (!dragging) {
                tapAt = event.x to event.y
                performClick()
            }
        }
        return true
    }

    /** A click without a touch (accessibility, or a test's performClick) taps the centre of the map. */
    override fun performClick(): Boolean {
        super.performClick()
        val (x, y) = tapAt ?: (width / 2f to height / 2f)
        tapAt = null
        val marker = map.markers.sortedByDescending { it.zIndex }.firstOrNull { marker ->
            marker.icon?.drawable(context)?.let { iconBounds(marker, it.intrinsicWidth, it.intrinsicHeight).contains(x.toInt(), y.toInt()) } == true
        }
        map.tap(marker, map.projection.fromScreen(x, y))
        return true
    }
}
