// Stand-in for Google Play services' CommonStatusCodes (com.google.android.gms.common.api), which needs Google Play services.
package com.google.android.gms.common.api

object CommonStatusCodes {
    const val RESOLUTION_REQUIRED = 6
}
