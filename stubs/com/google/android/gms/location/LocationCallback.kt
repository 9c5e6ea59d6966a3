// Stand-in for Google Play services' LocationCallback (com.google.android.gms.location), which needs Google Play services.
package com.google.android.gms.location

open class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}

    open fun onLocationAvailability(availability: LocationAvailability) {}
}
