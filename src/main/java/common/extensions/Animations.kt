/*
 * Extension helpers for view animations and for launching activities for a result with
 * shared-element scene transitions. The fade and pulse helpers chain ViewPropertyAnimator steps
 * and hang visibility changes on start and end actions. A pulse repeats by starting the next pulse
 * from its own end action. The transition helpers build an Intent for the reified activity type A
 * and let the caller edit it before launch. They then pass view–name pairs, usually made with
 * `with`, to ActivityOptionsCompat.
 */
package common.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.Window
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.TranslateAnimation

import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair

fun View.fadeOut(
    duration: Long = 300,
    interpolator: Interpolator? = null
) {
    animate()
        .alpha(0f)
        .setDuration(duration)
        .setInterpolator(interpolator)
        .withStartAction {
            // Alpha is reset inside the start action, so it runs only when the fade actually
            // begins and the view fades from full opacity whatever its alpha was.
            alpha = 1f
            beVisible()
        }
        .withEndAction { beGone() }
}

fun View.fadeIn(
    duration: Long = 300,
    interpolator: Interpolator? = null
) {
    // Set before animate(), which takes its start value now; with no end action the view stays
    // shown at full alpha.
    alpha = 0f
    animate()
        .alpha(1f)
        .setDuration(duration)
        .setInterpolator(interpolator)
        .withStartAction {
            beVisible()
        }
}

fun View.fadeInOrOut(
    condition: Boolean
) {
    // Each branch checks the current state first, so a call that already matches the condition
    // leaves the view alone; both fades use 200 ms.
    if (condition) {
        if (isGone()) {
            fadeIn(200)
        }
    } else {
        if (isVisible()) {
            fadeOut(200)
        }
    }
}

fun View.pulse(
    duration: Long = 300,
    scale: Float = 1.2f,
    repeat: Int = 1,
    start: Boolean = true,
) {
    // Only the first call starts from scale 0, so the view grows out of nothing; recursive calls
    // pass false and pulse from the current scale.
    if (start) {
        scaleX = 0f
        scaleY = 0f
    }
    animate()
        .withStartAction { beVisible() }
        .scaleX(scale).scaleY(scale)
        .setDuration(duration)
        .withEndAction {
            // The shrink takes half the grow time, e.g. 300 ms up and then 150 ms back to 1.
            val animator = animate().scaleX(1f).scaleY(1f).setDuration(duration / 2)
            // With repeat = 3 this chains pulses with repeat 2 and then 1, which stops, so three
            // pulses play; zero or negative still plays one.
            if ((repeat - 1) > 0) {
                animator.withEndAction {
                    this.pulse(
                        duration,
                        scale,
                        repeat - 1,
                        false
                    )
                }
            }
            animator.start()
        }
        .start()
}

fun movementAnimation(
    fromX: Float,
    toX: Float,
    fromY: Float,
    toY: Float,
    repeat: Int,
    animationDuration: Long,
    animationInterpolator: Interpolator,
    listener: Animation.AnimationListener? = null
) = TranslateAnimation(
    fromX,
    toX,
    fromY,
    toY
).apply {
    // Android's repeatCount counts extra runs, so repeat = 1 plays the translation twice.
    repeatCount = repeat
    duration = animationDuration
    interpolator = animationInterpolator
    setAnimationListener(listener)
}

fun View.rotate(
    position: Float = 180.0f,
    duration: Long = 300
): ViewPropertyAnimator {

    // The animator is returned unstarted; ViewPropertyAnimator begins on its own at the next
    // frame, and rotation is absolute, so repeating 180 does nothing.
    return animate().rotation(position).setDuration(duration)
}

fun Animator.onAnimationEnd(action: () -> Unit) {
    // Removing every existing listener means only this action runs, and a second call replaces the
    // first action.
    removeAllListeners()
    addListener(object : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            action()
        }
    })
}

inline fun <reified A : Activity> View.startWithTransitionWithResult(
    key: Int,
    vararg pairs: Pair<View, String>,
    crossinline doOnIntent: Intent.() -> Unit = {}
) {
    val intent = Intent(context, A::class.java)
    // The caller's edits are applied before the launch, so extras set here reach A; key is the
    // request code.
    intent.doOnIntent()
    activity.startActivityForResult(
        intent,
        key,
        ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *pairs).toBundle()
    )
}

// Adds the status and navigation bar backgrounds as shared elements when they exist.
inline fun <reified A : Activity> View.startTransitionNavBarsWithResult(
    key: Int,
    vararg pairs: Pair<View, String>,
    crossinline doOnIntent: Intent.() -> Unit = {}
) {
    // findViewById returns null when a bar background isn't in the hierarchy; those nulls are
    // dropped at the filterNotNull below.
    val statusBar = activity.findViewById<View>(android.R.id.statusBarBackground)
        ?.with(Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME)
    val navigationBar =
        activity.findViewById<View>(android.R.id.navigationBarBackground)
            ?.with(Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME)

    val sharedElements = arrayOf(statusBar, navigationBar, *pairs).filterNotNull().toTypedArray()

    val intent = Intent(context, A::class.java)
    intent.doOnIntent()
    activity.startActivityForResult(
        intent,
        key,
        ActivityOptionsCompat.makeSceneTransitionAnimation(
            activity,
            *sharedElements
        ).toBundle()
    )
}

/**
 * Infix, so call sites read `view with "name"`.
 */
infix fun View.with(name: String): Pair<View, String> = Pair(this, name)

inline fun animationListener(
    crossinline onStart: (animation: Animation?) -> Unit = {},
    crossinline onEnd: (animation: Animation?) -> Unit = {},
    crossinline onRepeat: (animation: Animation?) -> Unit = {}
): Animation.AnimationListener {
    // Each callback forwards its Animation to the matching lambda; the defaults do nothing.
    return object : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation?) {
            onRepeat(p0)
        }

        override fun onAnimationStart(p0: Animation?) {
            onStart(p0)
        }

        override fun onAnimationEnd(p0: Animation?) {
            onEnd(p0)
        }
    }
}
