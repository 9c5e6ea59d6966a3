/*
 * Turns an Activity's fused location provider into an Observable of Location values. It first
 * checks location settings and, once that check completes, emits the last known location if there
 * is one. Otherwise it requests ongoing updates and removes them when the emitter is cancelled. If
 * the settings check fails with a resolvable status, it asks the Activity to show the resolution
 * dialog.
 */
package application.common.extensions

import android.app.Activity
import android.content.IntentSender
import android.location.Location
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import common.observableEmitter
import rx.Observable

fun Activity.locationProviderUpdates(): Observable<Location> {
    return observableEmitter<Location> { emitter ->
        val client = LocationServices.getFusedLocationProviderClient(this)
        // Intervals are in milliseconds, so this asks for an update about every 2 s and accepts
        // one no faster than every 1 s.
        val request = LocationRequest().apply {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            interval = 2000
            fastestInterval = 1000
        }
        val settingsRequest =
            LocationSettingsRequest.Builder().addLocationRequest(request).build()
        val nearbyTask = LocationServices.getSettingsClient(this)
            .checkLocationSettings(settingsRequest)

        // A complete listener runs on both success and failure, so location is still read while a
        // resolution dialog may be showing.
        nearbyTask.addOnCompleteListener {
            client.lastLocation.addOnCompleteListener { locationTask ->
                val loc = if(locationTask.isSuccessful) locationTask.result else null
                if (loc != null) emitter.onNext(loc)
                else {
                    // This callback is registered only when there is no last location, so that
                    // path emits at most once.
                    val callback = object : LocationCallback() {
                        override fun onLocationResult(result: LocationResult) {
                            // Each batch emits only its newest fix, and a null fix is skipped.
                            result.lastLocation?.let(emitter::onNext)
                        }

                        override fun onLocationAvailability(availability: LocationAvailability) {

                        }
                    }

                    client.requestLocationUpdates(request, callback, null)

                    // Cancellation is set only on the updates path, because nothing is registered
                    // when a cached location was emitted.
                    emitter.setCancellation {
                        client.removeLocationUpdates(callback)
                    }
                }
            }
        }

        // Only RESOLUTION_REQUIRED is acted on, and other status codes are dropped silently.
        nearbyTask.addOnFailureListener { exception ->
            when ((exception as ApiException).statusCode) {
                CommonStatusCodes.RESOLUTION_REQUIRED -> {
                    try {
                        val resolvable = exception as ResolvableApiException
                        resolvable.startResolutionForResult(
                            this,
                            1234
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        // Ignore the error.
                    }
                }
            }
        }
    }
}
