/*
 * Once the animation this listener is attached to ends, starts an endless linear movement of the
 * cloud1 image. Start and repeat callbacks are no-ops.
 */
package application.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import common.extensions.movementAnimation
import sk.azet.nehnutelnosti.R

internal class Cloud1AnimationListener(
    private val view: View,
    private val w: Int
) : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation?) = Unit

    /**
     * The movement runs from minus the image's current width to w. Compared with the sibling
     * listeners, only the view id and the constant arguments 10f, 10f and 170000 differ.
     */
    override fun onAnimationEnd(animation: Animation?) =
        view.findViewById<ImageView>(R.id.cloud1).startAnimation(
            movementAnimation(
                -view.findViewById<ImageView>(R.id.cloud1).width.toFloat(),
                w.toFloat(),
                10f,
                10f,
                Animation.INFINITE,
                170000,
                LinearInterpolator()
            )
        )

    override fun onAnimationStart(animation: Animation?) = Unit
}
