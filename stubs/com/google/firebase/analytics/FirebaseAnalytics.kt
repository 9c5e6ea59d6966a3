// Stand-in for Firebase Analytics (com.google.firebase.analytics), an outside service: it logs what it is given.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        Log.d(TAG, "setAnalyticsCollectionEnabled: $enabled")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.d(TAG, "setUserProperty: $name = $value")
    }

    /**
     * Names go unchecked here; Firebase refuses event names that break its rules, such as ones
     * over 40 characters.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "logEvent: $name ${params?.keySet()?.associateWith { params.get(it) } ?: ""}")
    }

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        Log.d(TAG, "setCurrentScreen: $screenName (${screenClassOverride ?: activity.javaClass.simpleName})")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val shared by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = shared
    }
}
