// Stand-in for Google Play services' LocationSettingsResponse (com.google.android.gms.location), which needs Google Play services.
package com.google.android.gms.location

class LocationSettingsResponse internal constructor()
