// Stand-in for Google Play services' ResolvableApiException (com.google.android.gms.common.api), which needs
// Google Play services. Its resolution opens the system's location settings.
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Intent
import android.provider.Settings

class ResolvableApiException(statusCode: Int, message: String) : ApiException(statusCode, message) {
    fun startResolutionForResult(activity: Activity, requestCode: Int) =
        activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode)
}
