// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location), which needs Google Play services.
package com.google.android.gms.location

class LocationRequest {
    /** Kept only: the stand-in asks every enabled provider. */
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var interval = 3_600_000L
    /** Kept only: the providers are asked at interval. */
    var fastestInterval = 600_000L

    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
