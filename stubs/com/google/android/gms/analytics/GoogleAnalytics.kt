// Stand-in for Google Analytics (com.google.android.gms.analytics), an outside service: it logs what it is given.
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log

class GoogleAnalytics private constructor() {
    fun setDryRun(dryRun: Boolean) {
        Log.d(Tracker.TAG, "setDryRun: $dryRun")
    }

    /** configResId names the tracker's configuration (an XML resource); the stand-in only logs it. */
    fun newTracker(configResId: Int): Tracker = Tracker(configResId)

    companion object {
        private val shared by lazy { GoogleAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): GoogleAnalytics = shared
    }
}
