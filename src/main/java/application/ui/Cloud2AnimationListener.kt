/*
 * When the watched animation ends, hands the cloud2 image an infinitely repeating linear movement.
 * The listener keeps the root view and the width w, and ignores start and repeat callbacks.
 */
package application.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import common.extensions.movementAnimation
import sk.azet.nehnutelnosti.R

internal class Cloud2AnimationListener(
    private val view: View,
    private val w: Int
) : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation?) = Unit

    /**
     * The first two arguments give a range from minus the cloud's width, read at end time, to w.
     * The constants 400f, 400f and 120000 set it apart from the other clouds.
     */
    override fun onAnimationEnd(animation: Animation?) =
        view.findViewById<ImageView>(R.id.cloud2).startAnimation(
            movementAnimation(
                -view.findViewById<ImageView>(R.id.cloud2).width.toFloat(),
                w.toFloat(),
                400f,
                400f,
                Animation.INFINITE,
                120000,
                LinearInterpolator()
            )
        )

    override fun onAnimationStart(animation: Animation?) = Unit
}
