/*
 * Stores when the location dialog was last opened, so callers can tell whether it has already
 * opened today in the device timezone.
 */
package common.extensions

import android.content.SharedPreferences
import android.view.View
import application.io
import hirondelle.date4j.DateTime
import java.util.Date
import units.deviceTimezone
import units.isToday

const val LAST_OPENED_PREFERENCES = "sk.azet.preferences.last.opened"

fun SharedPreferences.editPref(action: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
    edit().action().apply()
}


fun View.shouldOpenLocation(): Boolean {
    // An unset key reads as 0, an instant long before today, so on first use this returns true.
    val lastOpened = DateTime.forInstant(io.preferences.getLong(LAST_OPENED_PREFERENCES, 0), deviceTimezone)

    return !lastOpened.isToday()
}

fun View.locationDialogWasOpened() = io.preferences.edit().putLong(LAST_OPENED_PREFERENCES, Date().time).apply()
