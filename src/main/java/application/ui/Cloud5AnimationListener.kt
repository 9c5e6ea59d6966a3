/*
 * When the animation it listens to ends, sets the cloud5 image on an infinitely repeating,
 * linearly interpolated movement. Start and repeat events are ignored.
 */
package application.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import common.extensions.movementAnimation
import sk.azet.nehnutelnosti.R

internal class Cloud5AnimationListener(
    private val view: View,
    private val w: Int
) : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation?) = Unit

    /**
     * The range goes from the negated width of cloud5 to w. It shares 100f, 100f with Cloud3 but
     * passes 90000 instead of 100000.
     */
    override fun onAnimationEnd(animation: Animation?) =
        view.findViewById<ImageView>(R.id.cloud5).startAnimation(
            movementAnimation(
                -view.findViewById<ImageView>(R.id.cloud5).width.toFloat(),
                w.toFloat(),
                100f,
                100f,
                Animation.INFINITE,
                90000,
                LinearInterpolator()
            )
        )

    override fun onAnimationStart(animation: Animation?) = Unit
}
