// Stand-in for Google Play services' LocationAvailability (com.google.android.gms.location), which needs Google Play services.
// The stand-in client never reports availability.
package com.google.android.gms.location

class LocationAvailability private constructor()
