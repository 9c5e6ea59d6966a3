/*
 * Extension functions on Context that convert between dp and px, read resources, launch activities
 * and outside apps through intents, and build dialogs. Activity launches copy a map of extras into
 * the intent through putMapEntry, which keeps only the value types it recognises. The email and
 * dial helpers catch launch failures and show a toast, while the browser, URI and SMS helpers let
 * failures propagate to the caller. The dialog helper creates, configures and shows an AlertDialog
 * in one call, with button styling deferred until the dialog is shown.
 */
package common.extensions

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_DIAL
import android.content.Intent.ACTION_SENDTO
import android.content.Intent.ACTION_VIEW
import android.content.Intent.EXTRA_EMAIL
import android.content.Intent.EXTRA_SUBJECT
import android.content.Intent.EXTRA_TEXT
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.io.Serializable
import sk.azet.nehnutelnosti.R

/**
 * Scales by densityDpi/160 and truncates toward zero, e.g. 10 dp at 480 dpi gives 10 * 3.0 = 30
 * px, and 3 dp at 240 dpi gives 4.5, truncated to 4.
 */
fun Context.px(dp: Int) = (dp * (resources.displayMetrics.densityDpi / 160f)).toInt()

/**
 * Inverse of px, also truncated, so a round trip can lose a pixel: 5 px at 240 dpi is 3.33, giving
 * 3 dp, which converts back to 4 px.
 */
fun Context.dp(px: Int) = (px / (resources.displayMetrics.densityDpi / 160f)).toInt()

fun Context.color(id: Int): Int = ContextCompat.getColor(this, id)

fun Context.drawable(id: Int) = ContextCompat.getDrawable(this, id)

fun Context.dimen(id: Int) = resources.getDimension(id)

fun Context.string(id: Int): String = resources.getString(id)

/**
 * The raw resource text is used as a java.util.Formatter pattern, so its placeholders must match
 * the params given.
 */
fun Context.string(id: Int, vararg params: Any): String = String.format(resources.getString(id), *params)

fun Context.openBrowser(url: String) {
    openUri(url.parseUri())
}

fun Context.openUri(url: Uri) {
    startActivity(Intent(ACTION_VIEW, url))
}

inline fun <reified A : Activity> Context.start() {
    startActivity(Intent(this, A::class.java))
}

/**
 * Extras are added before launching; finishPrevious only closes the caller when this Context is an
 * Activity, and is ignored otherwise.
 */
inline fun <reified A : Activity> Context.startActivity(map: Map<String, Any> = emptyMap(), finishPrevious: Boolean = false) {
    val intent = Intent(this, A::class.java)
    map.forEach { intent.putMapEntry(it) }
    startActivity(intent)
    if (finishPrevious && this is Activity)
        finish()
}

/**
 * The intent lambda runs after the map extras are added, so it can overwrite or extend them before
 * launch.
 */
inline fun <reified A : Activity> Context.startActivity(map: Map<String, Any> = emptyMap(), finishPrevious: Boolean = false, intent: Intent.() -> Unit) {
    val startIntent = Intent(this, A::class.java)
    map.forEach { startIntent.putMapEntry(it) }
    startIntent.intent()
    startActivity(startIntent)
    if (finishPrevious && this is Activity)
        finish()
}

/**
 * Only String, Int, Long, Double, Float, Boolean and arrays are stored; any other value type is
 * skipped without error. Arrays go through the Serializable overload. Returns the same intent for
 * chaining.
 */
fun Intent.putMapEntry(entry: Map.Entry<String, Any>): Intent {
    val key = entry.key
    val value = entry.value
    when (value) {
        is String -> putExtra(key, value)
        is Int -> putExtra(key, value)
        is Long -> putExtra(key, value)
        is Double -> putExtra(key, value)
        is Float -> putExtra(key, value)
        is Boolean -> putExtra(key, value)
        is Array<*> -> putExtra(key, value as Serializable)
    }
    return this
}

fun Context.tintDrawable(@DrawableRes imageRes: Int, colorRes: Int): Drawable? {
    // mutate() gives this drawable its own state, so the tint applied below does not spread to
    // other drawables loaded from the same resource.
    val drawable = drawable(imageRes)?.mutate()

    // Yields null when the resource gives no drawable, and no tint is attempted.
    return if (drawable != null) {
        drawable.tintColor(colorRes, this)

        drawable
    } else null
}

val Context.notificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
val Context.inputMethodManager get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

fun Context.toast(message: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, length).show()
}

/**
 * Launch email client with the recipient, subject and text filled in
 */

fun Context.startAndFillEmail(email: String, subject: String, text: String, titleOfShare: String, noEmailClientTitle: String) {
    val intent = Intent(ACTION_SENDTO)
    // ACTION_SENDTO with mailto: data limits matching to apps that handle that scheme.
    intent.data = Uri.parse("mailto:") // only email apps should handle this
    intent.putExtra(EXTRA_EMAIL, arrayOf(email))
    intent.putExtra(EXTRA_SUBJECT, subject)
    intent.putExtra(EXTRA_TEXT, text)
    // NEW_TASK is set on both the inner and the chooser intent so the launch also works from a
    // non-Activity context.
    intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
    try {
        val chooser = Intent.createChooser(intent, titleOfShare)
        chooser.addFlags(FLAG_ACTIVITY_NEW_TASK)
        startActivity(chooser)
    } catch (ex: ActivityNotFoundException) {
        toast(noEmailClientTitle)
    }
}

/**
 * Launch sms client with the telephone number and text filled in
 */
fun Context.startAndFillSMS(telephoneNumber: String, bodyOfSMS: String) {
    val sendIntent = Intent(ACTION_VIEW)
    sendIntent.data = Uri.parse("sms:$telephoneNumber")
    // sms_body is the extra messaging apps read for prefilled text; nothing is caught here, so a
    // missing SMS app throws to the caller.
    sendIntent.putExtra("sms_body", bodyOfSMS)
    startActivity(sendIntent)
}

fun Context.startAndFillTelephoneNumber(telephoneNumber: String) {
    try {
        // fromParts treats the number as the scheme-specific part, so characters like # are
        // escaped rather than parsed as URI syntax.
        val intent = Intent(ACTION_DIAL, Uri.fromParts("tel", telephoneNumber, null))
        startActivity(intent)
    } catch (ignore: Throwable) {
        toast(string(R.string.dial_not_possible))
    }
}

fun Context.createView(@LayoutRes layout: Int, func: View.() -> Unit = {}): View {
    // Inflated with a null parent, so the root's layout params are not applied until it is
    // attached elsewhere; func configures it before return.
    val view = View.inflate(this, layout, null)
    view.func()
    return view
}

fun Context.dialog(
    title: String? = null,
    message: String? = null,
    titleView: View? = null,
    contentView: View? = null,
    positiveText: String? = null,
    negativeText: String? = null,
    onNeutralText: String? = null,
    cancelable: Boolean = true,
    showKeyboard: Boolean = false,
    onPositive: () -> Unit = {},
    onNegative: () -> Unit = {},
    onNeutral: () -> Unit = {},
    onDismiss: () -> Unit = {},
    onCancel: () -> Unit = {},
    positiveTextSize: Float? = null,
    negativeTextSize: Float? = null,
    neutralTextSize: Float? = null,
    positiveTextColor: Int? = null,
    negativeTextColor: Int? = null,
    neutralTextColor: Int? = null
): AlertDialog {
    // Each optional text, view and button is set only when non-null, so a button appears only if
    // its text is given.
    val builder = AlertDialog.Builder(this)
    title?.let { builder.setTitle(it) }
    titleView?.let { builder.setCustomTitle(it) }
    builder.setCancelable(cancelable)
    builder.setOnCancelListener { onCancel() }
    builder.setOnDismissListener { onDismiss() }
    positiveText?.let { builder.setPositiveButton(positiveText) { _, _ -> onPositive() } }
    negativeText?.let { builder.setNegativeButton(negativeText) { _, _ -> onNegative() } }
    onNeutralText?.let { builder.setNeutralButton(it) { _, _ -> onNeutral() } }
    message?.let { builder.setMessage(it) }
    contentView?.let { builder.setView(it) }
    val dialog = builder.create()
    // Soft input mode is set before show so the keyboard opens together with the dialog.
    if (showKeyboard)
        dialog.window?.setSoftInputMode(SOFT_INPUT_STATE_VISIBLE)
    // Buttons can be fetched only after show, so size and colour overrides go in the show
    // listener; the textSize setter interprets its value as sp.
    dialog.setOnShowListener {
        positiveTextSize?.let { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.textSize = it }
        positiveTextColor?.let { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(it) }

        negativeTextSize?.let { dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.textSize = it }
        negativeTextColor?.let { dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(it) }

        neutralTextSize?.let { dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.textSize = it }
        neutralTextColor?.let { dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(it) }
    }
    dialog.show()

    return dialog
}

fun Context.hasConnection(): Boolean {
    // The as? cast yields null if the service is not a ConnectivityManager, and a missing active
    // network gives null too; both end in false.
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    return cm?.activeNetworkInfo?.isConnected ?: false
}
