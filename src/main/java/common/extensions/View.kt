/*
 * Extension helpers for Android views, bundles and intents: string and plural lookup, typed
 * extras, visibility switches, one-shot layout callbacks, snackbars, tinting, expandable text and
 * a loading pulse. Typed extras are stored as Gson JSON strings keyed by the fully qualified class
 * name of the type argument, so writer and reader must use the same type. Several helpers reach
 * the host screen through the activity property, which requires the view's context to be a
 * ToolbarActivity or a one-level wrapper of one. Most layout callbacks register a pre-draw
 * listener that removes itself on first use, so each fires at most once.
 */
package common.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

import api.PropError

import com.google.android.material.snackbar.Snackbar

import common.rx.BindFunction

import functional.State
import functional.rem

import gson.gson

import navigation.ToolbarActivity

import rx.Observable

import sk.azet.nehnutelnosti.R

/**
 * Extra key under which start(value) stores its string; the receiving screen must read it with
 * this same key.
 */
const val string_value = "string_value"

/**
 * onAttach runs on every attach until the first detach; that detach runs onDetach and then
 * unregisters, so later attach/detach cycles trigger neither.
 */
fun View.onAttachState(onAttach: () -> Unit, onDetach: () -> Unit) {
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewDetachedFromWindow(view: View) {
            onDetach()
            removeOnAttachStateChangeListener(this)
        }

        override fun onViewAttachedToWindow(view: View) {
            onAttach()
        }

    })
}

fun View.string(@StringRes id: Int): String {
    return resources.getString(id)
}

/**
 * The resource string is used as a String.format pattern, so its placeholders must match params in
 * count and type.
 */
fun View.string(@StringRes id: Int, vararg params: Any): String {
    return resources.getString(id).format(*params)
}

fun View.plural(@PluralsRes id: Int, quantity: Int): String {
    return resources.getQuantityString(id, quantity)
}

fun View.plural(@PluralsRes id: Int, quantity: Int, vararg params: Any): String {
    return resources.getQuantityString(id, quantity).format(*params)
}

fun View.px(dp: Int): Int {
    return context.px(dp)
}

fun View.dp(px: Int): Int {
    return context.dp(px)
}

/**
 * A null value writes nothing and the call yields null; a non-null value replaces any earlier
 * value of the same type, because the key is only the class name.
 */
inline fun <reified T> Bundle.toExtra(data: T?) =
    data?.let { putString(T::class.java.name, gson.toJson(it, T::class.java)) }

inline fun <reified T> Bundle.fromExtra(): T {
    return gson.fromJson(getString(T::class.java.name), T::class.java)
}

/**
 * An absent key gives null from getString, so nothing is parsed and null is returned.
 */
inline fun <reified T> Bundle.fromExtraNullable(): T? {
    return getString(T::class.java.name, null)?.let {
        gson.fromJson(it, T::class.java)
    }
}

inline fun <reified T> Intent.toExtra(data: T?) =
    data?.let { putExtra(T::class.java.name, gson.toJson(it, T::class.java)) }

inline fun <reified T> Intent.fromExtra(): T {
    return gson.fromJson(getStringExtra(T::class.java.name), T::class.java)
}

/**
 * Checking hasExtra first returns null for a missing key without parsing.
 */
inline fun <reified T> Intent.fromExtraNullable(): T? {
    return if (hasExtra(T::class.java.name)) {
        gson.fromJson(getStringExtra(T::class.java.name), T::class.java)
    } else {
        null
    }
}

/**
 * Reads from the intent of the view's host activity, so it only sees extras that started that
 * screen.
 */
inline fun <reified T> View.fromExtra(): T {
    return gson.fromJson(this.activity.intent.getStringExtra(T::class.java.name), T::class.java)
}

inline fun <reified T> View.fromExtraNullable(): T? {
    return if (this.activity.intent.hasExtra(T::class.java.name)) {
        gson.fromJson(this.activity.intent.getStringExtra(T::class.java.name), T::class.java)
    } else {
        null
    }
}

// the view's context is either the activity itself or a wrapper around it
val View.activity: ToolbarActivity
    get() = if (this.context is ToolbarActivity) this.context as ToolbarActivity else {
        ((this.context as ContextWrapper).baseContext) as ToolbarActivity
    }

/**
 * Unlike the overloads below, this starts through the view's own context rather than the resolved
 * activity.
 */
inline fun <reified A : Activity> View.start() {
    this.context.startActivity(Intent(this.context, A::class.java))
}

/**
 * onIntent runs on the new intent before launch, so callers can add extras or flags.
 */
inline fun <reified T: Activity> View.start(onIntent: (Intent) -> Unit) {
    activity.startActivity(Intent(this.context, T::class.java).apply { onIntent(this) })
}

/**
 * The value goes under the string_value key.
 */
inline fun <reified T : Activity> View.start(value: String) {
    activity.startActivity(Intent(this.context, T::class.java).putExtra(string_value, value))
}

fun View.beVisible() {
    visibility = View.VISIBLE
}

fun View.beInvisible() {
    visibility = View.INVISIBLE
}

fun View.beGone() {
    visibility = View.GONE
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.isInvisible(): Boolean {
    return visibility == View.INVISIBLE
}

fun View.isGone(): Boolean {
    return visibility == View.GONE
}

fun <T: View> beVisible(vararg items: T) {
    items.forEach {
        it.beVisible()
    }
}

fun <T: View> beInvisible(vararg items: T) {
    items.forEach {
        it.beInvisible()
    }
}

fun <T: View> beGone(vararg items: T) {
    items.forEach {
        it.beGone()
    }
}

/**
 * A false value gives GONE, not INVISIBLE, so the view also gives up its layout space.
 */
fun View.beVisibleIf(shouldBeVisible: Boolean) {
    if (shouldBeVisible) beVisible() else beGone()
}

/**
 * A false value makes the view VISIBLE rather than GONE.
 */
fun View.beInvisibleIf(shouldBeInvisible: Boolean) {
    if (shouldBeInvisible) beInvisible() else beVisible()
}

fun View.beGoneIf(shouldBeGone: Boolean) {
    beVisibleIf(!shouldBeGone)
}

/**
 * Disabled views stay visible at 0.7 alpha; enabled ones get full alpha back.
 */
fun View.beEnabledIf(shouldBeEnabled: Boolean) {
    alpha = if (shouldBeEnabled) 1.0f else 0.7f
    isEnabled = shouldBeEnabled
}

fun View.onClick(action: () -> Unit) {
    this.setOnClickListener {
        action()
    }
}

/**
 * The listener removes itself before calling action, so it fires once; the action's result is
 * returned to the observer, so false cancels that frame's draw.
 */
fun View.onPreDraw(action: () -> Boolean) {
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)
            return action()
        }
    })
}

/**
 * A view that is already laid out gets its size at once; otherwise the size is delivered at the
 * next pre-draw.
 */
fun View.onMeasure(callback: (Int, Int) -> Unit) {
    if (width != 0 && height != 0) {
        callback(width, height)
    } else {
        viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Only one non-zero dimension is needed here; if both are still zero, the
                        // callback is skipped and never retried because the listener is removed
                        // below.
                        if (width != 0 || height != 0) {
                            callback(width, height)
                        }

                        // An observer that is no longer alive throws on removal, so removal is
                        // only tried on a live one.
                        if (viewTreeObserver.isAlive) {
                            // Returning true below lets the frame draw normally.
                            viewTreeObserver.removeOnPreDrawListener(this)
                        }

                        return true
                    }
                }
        )
    }
}

fun ViewGroup.showSnackBar(title: String, actionTitle: String, action: (Snackbar) -> Unit) {
    // Below RESUMED nothing is shown and the action is never offered.
    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        // LENGTH_INDEFINITE keeps the bar until it is dismissed; the action gets the snackbar so
        // it can do that.
        val snackbar = Snackbar.make(this, title, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(actionTitle, object : View.OnClickListener {
            override fun onClick(v: View?) {
                action(snackbar)
            }
        })
        snackbar.show()
    }
}

fun ViewGroup.showInfoSnackBar(message: String) {
    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        val snackBar = Snackbar
                .make(this, message, Snackbar.LENGTH_LONG)
        snackBar.show()
    }
}

var EditText.content: String
    get() = this.text.toString()
    set(value) {
        // EDITABLE keeps the text as an Editable, which is what the text getter above returns.
        this.setText(value, TextView.BufferType.EDITABLE)
    }

fun ImageView.tintColor(@ColorRes color: Int, context: Context) {
    this.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN))
}

fun Drawable.tintColor(@ColorRes color: Int, context: Context) {
    // mutate() gives this drawable its own state, so other drawables loaded from the same resource
    // are not tinted too.
    mutate()
    this.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN))
}

fun View.color(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(context, resId)
}

fun TextView.textColor(@ColorRes color: Int) {
    setTextColor(ContextCompat.getColor(context, color))
}
/**
 * Toggles between numLines and the full height: when maxLines equals numLines the view is treated
 * as collapsed and expands, otherwise it collapses. The callback receives the state before the
 * toggle, so true means it has just expanded.
 */
fun TextView.toggleSize(numLines: Int, onAnimationEnd: (Boolean) -> Unit) {
    // Ellipsizing is switched off before expanding and on before collapsing, ahead of the pre-draw
    // pass that starts the animation.
    ellipsize = if (maxLines == numLines) null else TextUtils.TruncateAt.END
    viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    viewTreeObserver.removeOnPreDrawListener(this)
                    val isCollapsed = maxLines == numLines
                    ObjectAnimator.ofInt(this@toggleSize, "maxLines", if (isCollapsed) lineCount else numLines)
                            .setDuration(Math.abs((lineCount - numLines) * 10L)).apply {
                                val animationEnd = { onAnimationEnd(isCollapsed) }
                                removeAllListeners()
                                addListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        animationEnd()
                                    }
                                })
                            }.start()
                    // Returning false skips this frame so the animation starts from a fresh
                    // layout.
                    return false
                }
            })
}

/**
 * Waits for the first layout to learn the line count; only text longer than numLines gets
 * ellipsizing and a click handler on showMoreItem, whose visibility is left unchanged.
 */
fun TextView.initExpandable(numLines: Int, showMoreItem: TextView, showMoreText: String, showLessText: String) {
    ellipsize = null
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)
            if (lineCount > numLines) {
                ellipsize = TextUtils.TruncateAt.END
                showMoreItem.setOnClickListener {
                    // An analytics event is logged through the host activity before each toggle.
                    this@initExpandable.activity.logAnalytics("detail", "precitat-cele", "default")
                    // isCollapsed is true after an expansion, so the label then offers
                    // showLessText.
                    toggleSize(numLines) { isCollapsed -> if (isCollapsed) showMoreItem.text = showLessText  else showMoreItem.text = showMoreText }
                }
            }
            return false
        }
    })
}

fun TextView.setGDPRDisclaimerText() {
    val span = SpannableStringBuilder()
    val firstText = string(R.string.filter_gdpr_disclaimer)
    val clickableText = string(R.string.filter_gdpr_disclaimer_link)

    // Both parts sit in one buffer; the underline and the click target cover exactly the second
    // part, from firstText.length to the combined length.
    span.append(firstText + clickableText)
    span.setSpan(
            UnderlineSpan(),
            firstText.length,
            firstText.length + clickableText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    span.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("http://docs.google.com/viewer?embedded=true&url=https://files.example/docs/privacy_policy.pdf?v=${dateSalt}")
                    // NO_HISTORY keeps the opened document out of the back stack once the user
                    // leaves it.
                    i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    activity.startActivity(i)
                }
            },
            firstText.length,
            firstText.length + clickableText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    // ClickableSpan only receives taps when LinkMovementMethod is set as the movement method.
    movementMethod = LinkMovementMethod.getInstance()
    setText(span, TextView.BufferType.SPANNABLE)
}

fun View.showKeyboard(requestFocus: Boolean = false) {
    if (requestFocus) this.requestFocus()
    // SHOW_IMPLICIT asks for the keyboard without forcing it; with requestFocus false, the view
    // must already have focus.
    activity.inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)

}

/**
 * Pulses alpha from 1 to 0.2 and back, 1000 ms each way, with no end; the returned animator lets
 * callers stop it.
 */
fun View.loadingEffect(): ObjectAnimator {
    val anim = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.2f)
    anim.apply {
        duration = 1000
        repeatCount = ObjectAnimator.INFINITE
        repeatMode = ObjectAnimator.REVERSE
        interpolator = LinearInterpolator()
        removeAllUpdateListeners()
    }.start()

    return anim.apply {
        // Each frame checks the view, and the pulse cancels itself once the view is detached or
        // not VISIBLE.
        addUpdateListener {
            if (!this@loadingEffect.isAttachedToWindow || this@loadingEffect.visibility != View.VISIBLE) {
                it.cancel()
            }
        }
    }
}

/** show loading view when any of states is [State.Loading]**/
fun <A> BindFunction.showLoading(
        loadingView: View,
        states: List<Observable<out State<out PropError, out A>>>
) {
    // combineLatest emits only after every state stream has emitted once; from then on the loading
    // view is VISIBLE while any state is Loading, and GONE otherwise.
    invoke(Observable.combineLatest(states) { it.toList() }) { loadingView.beVisibleIf(it.any { it is State.Loading }) }
}

/**
 * action runs on every attach until the first detach, which only unregisters the listener.
 */
fun View.onAttach(action: () -> Unit) {
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewDetachedFromWindow(view: View) {
            removeOnAttachStateChangeListener(this)
        }

        override fun onViewAttachedToWindow(view: View) {
            action()
        }
    })
}

/**
 * Fires only on the first detach; the listener then removes itself.
 */
fun View.onDetach(action: () -> Unit) {
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {

        override fun onViewDetachedFromWindow(view: View) {
            action()
            removeOnAttachStateChangeListener(this)
        }
        override fun onViewAttachedToWindow(view: View) { }
    })
}
