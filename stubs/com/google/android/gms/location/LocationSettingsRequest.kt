// Stand-in for Google Play services' LocationSettingsRequest (com.google.android.gms.location), which needs Google Play services.
package com.google.android.gms.location

class LocationSettingsRequest private constructor(private val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests += request }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}
