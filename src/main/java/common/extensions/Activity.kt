/*
 * Extension helpers for an Activity that read the screen size, set up the status bar, read intent
 * extras with nullable defaults, hide the keyboard and guard code by API level. The status-bar
 * helper runs through runOnLollipop, so below API 21 it does nothing and returns null.
 */
package common.extensions

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import com.tbruyelle.rxpermissions.RxPermissions

fun Activity.transparentStatusBar() = setTransparentStatusBarColor(Color.TRANSPARENT)

/**
 * Each read fills a fresh DisplayMetrics from the default display, so the value follows the
 * current display state.
 */
val Activity.screenWidthPixels: Int
    get() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

val Activity.screenHeightPixels: Int
    get() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

/**
 * A new RxPermissions wrapper is built on every access.
 */
val Activity.rxPermissions
    get() = RxPermissions(this)

private fun Activity.setTransparentStatusBarColor(color: Int) =
    runOnLollipop {
        // These layout flags let content draw under the status bar, which the transparent color
        // then shows.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = color
    }

/**
 * Returns Unit when run and null below Lollipop. runOnNougat returns Unit either way.
 */
fun runOnLollipop(action: () -> Unit) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        action()
    } else null

fun runOnNougat(action: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        action()
    }
}

/**
 * hasExtra tells a missing key apart from a stored zero: a stored 0.0 returns 0.0, while a missing
 * key returns defaultValue, which is null unless given.
 */
fun Activity.intentDouble(key: String, defaultValue: Double? = null) =
        if (intent.hasExtra(key)) intent.getDoubleExtra(key, 0.0) else defaultValue

fun Activity.intentLong(key: String, defaultValue: Long? = null) =
        if (intent.hasExtra(key)) intent.getLongExtra(key, 0L) else defaultValue

fun Activity.intentInt(key: String, defaultValue: Int? = null) =
        if (intent.hasExtra(key)) intent.getIntExtra(key, 0) else defaultValue

fun Activity.intentFloat(key: String, defaultValue: Float? = null) =
        if (intent.hasExtra(key)) intent.getFloatExtra(key, 0F) else defaultValue


fun Activity.intentString(key: String, defaultValue: String? = null) =
        if (intent.hasExtra(key)) intent.getStringExtra(key) else defaultValue

fun Activity.intentBool(key: String, defaultValue: Boolean? = null) =
        if (intent.hasExtra(key)) intent.getBooleanExtra(key, false) else defaultValue

fun Activity.hideKeyboard() {
    // When no view has focus, a new View created here supplies the window token.
    inputMethodManager.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
}

// Finishes the activity when the receiver is null and falls back to the given value.
fun <A> A?.finishActivityIfNull(activity: Activity, defaultValue: A?) = run {
    if (this@finishActivityIfNull != null) this
    else {
        activity.finish()
        defaultValue
    }
}
