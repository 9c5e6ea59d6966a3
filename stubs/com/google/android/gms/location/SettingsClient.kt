// Stand-in for Google Play services' SettingsClient (com.google.android.gms.location), which needs Google Play services.
// The check passes when Android's GPS or network location provider is enabled; otherwise it fails with the
// resolvable exception whose resolution opens the location settings.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task

class SettingsClient internal constructor(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            Task.succeeded(LocationSettingsResponse())
        else Task.failed(ResolvableApiException(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is turned off"))
    }
}
