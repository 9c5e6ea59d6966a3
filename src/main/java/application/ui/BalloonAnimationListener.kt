/*
 * Restarts the balloon image as an endlessly repeating linear drift once the animation this
 * listener is attached to ends. Start and repeat events do nothing.
 */
package application.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import common.extensions.movementAnimation
import sk.azet.nehnutelnosti.R

internal class BalloonAnimationListener(
    private val view: View,
    private val w: Int
) : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation?) = Unit

    /**
     * Looks the image up on each call and moves it from minus its current width to w, so the run
     * starts one image width before zero. It passes 50f, 50f, Animation.INFINITE, 40000 and a
     * LinearInterpolator.
     */
    override fun onAnimationEnd(animation: Animation?) =
        view.findViewById<ImageView>(R.id.baloon).startAnimation(
            movementAnimation(
                -view.findViewById<ImageView>(R.id.baloon).width.toFloat(),
                w.toFloat(),
                50f,
                50f,
                Animation.INFINITE,
                40000,
                LinearInterpolator()
            )
        )

    override fun onAnimationStart(animation: Animation?) = Unit
}
