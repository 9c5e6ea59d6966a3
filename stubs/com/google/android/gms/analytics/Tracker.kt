// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), an outside service: it logs what it
// is given.
package com.google.android.gms.analytics

import android.util.Log

class Tracker internal constructor(configResId: Int) {
    private var screenName: String? = null

    init {
        Log.d(TAG, "newTracker: $configResId")
    }

    fun enableAdvertisingIdCollection(enabled: Boolean) {
        Log.d(TAG, "enableAdvertisingIdCollection: $enabled")
    }

    fun setScreenName(screenName: String?) {
        this.screenName = screenName
    }

    fun send(params: Map<String, String>) {
        Log.d(TAG, "send: ${screenName?.let { params + ("&cd" to it) } ?: params}")
    }

    internal companion object {
        const val TAG = "GoogleAnalytics"
    }
}
