// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which needs Google Play services.
// It keeps the camera, markers and listeners in memory; its view (MapSurface) draws the markers and turns
// taps and drags into marker clicks, map clicks and camera moves.
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }

    internal var view: View? = null
    internal val markers = mutableListOf<Marker>()
    private val handler = Handler(Looper.getMainLooper())
    private var markerClickListener: OnMarkerClickListener? = null
    private var mapClickListener: OnMapClickListener? = null
    private var cameraMoveListener: OnCameraMoveListener? = null
    private var cameraMoveStartedListener: OnCameraMoveStartedListener? = null

    var mapType = MAP_TYPE_NORMAL
        set(value) {
            field = value
            redraw()
        }

    val uiSettings = UiSettings()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM)
        private set

    val projection: Projection
        get() = Projection(cameraPosition, view?.width ?: 0, view?.height ?: 0, density)

    internal val density: Float
        get() = view?.resources?.displayMetrics?.density ?: 1f

    fun moveCamera(update: CameraUpdate) =
        move(update.position(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)

    /** Moves at once: the stand-in does not animate. */
    fun animateCamera(update: CameraUpdate) =
        move(update.position(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)

    /**
     * Like the real map, the listeners hear of a move on the main thread after the call returns.
     * A null startReason continues a move already started (a drag).
     */
    internal fun move(position: CameraPosition, startReason: Int?) {
        cameraPosition = position.copy(zoom = position.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
        redraw()
        handler.post {
            startReason?.let { cameraMoveStartedListener?.onCameraMoveStarted(it) }
            cameraMoveListener?.onCameraMove()
        }
    }

    fun addMarker(options: MarkerOptions): Marker? = Marker(this, options).also {
        markers += it
        redraw()
    }

    internal fun removeMarker(marker: Marker) {
        markers -= marker
        redraw()
    }

    fun clear() {
        markers.clear()
        redraw()
    }

    internal fun redraw() {
        view?.invalidate()
    }

    /** A tap on a marker goes to the marker click listener, anywhere else to the map click listener. */
    internal fun tap(marker: Marker?, point: LatLng) {
        if (marker != null) markerClickListener?.onMarkerClick(marker)
        else mapClickListener?.onMapClick(point)
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        cameraMoveStartedListener = listener
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        private const val MIN_ZOOM = 2f
        private const val MAX_ZOOM = 21f
    }
}
