/*
 * Chains an endless linear movement of the cloud3 image onto the end of whatever animation this
 * listener is registered on. The other callbacks are empty.
 */
package application.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import common.extensions.movementAnimation
import sk.azet.nehnutelnosti.R

internal class Cloud3AnimationListener(
    private val view: View,
    private val w: Int
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) = Unit

    override fun onAnimationRepeat(animation: Animation?) = Unit

    /**
     * The movement spans from the negated current width of cloud3 to w. It uses 100f, 100f and
     * 100000, the same pair of floats that Cloud5 uses but with a different last number.
     */
    override fun onAnimationEnd(animation: Animation?) =
        view.findViewById<ImageView>(R.id.cloud3).startAnimation(
            movementAnimation(
                -view.findViewById<ImageView>(R.id.cloud3).width.toFloat(),
                w.toFloat(),
                100f,
                100f,
                Animation.INFINITE,
                100000,
                LinearInterpolator()
            )
        )
}
