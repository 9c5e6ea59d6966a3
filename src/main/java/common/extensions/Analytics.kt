package common.extensions

import android.app.Activity

/**
 * Call forms of Activity.logAnalytics and Activity.logScreen that take the activity first.
 */
fun logAnalytics(activity: Activity, category: String, action: String, label: String) =
    activity.logAnalytics(category, action, label)

fun logScreen(activity: Activity, screenName: String) = activity.logScreen(screenName)
