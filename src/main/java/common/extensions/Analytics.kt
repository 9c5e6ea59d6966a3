package common.extensions

import android.app.Activity

/**
 * Call form of Activity.logAnalytics that takes the activity first.
 */
fun logAnalytics(activity: Activity, category: String, action: String, label: String) =
    activity.logAnalytics(category, action, label)
