// Stand-in for Google Play services' LocationResult (com.google.android.gms.location), which needs Google Play services.
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(private val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
