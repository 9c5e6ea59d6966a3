/*
 * Starts the cloud4 image moving without end as soon as the observed animation ends. Nothing
 * happens on start or repeat.
 */
package application.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import common.extensions.movementAnimation
import sk.azet.nehnutelnosti.R

internal class Cloud4AnimationListener(
    private val view: View,
    private val w: Int
) : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation?) = Unit

    /**
     * The range runs from minus the image width to w, with the constants 200f, 200f and 200000.
     * The image is found through view on each end event rather than being cached.
     */
    override fun onAnimationEnd(animation: Animation?) =
        view.findViewById<ImageView>(R.id.cloud4).startAnimation(
            movementAnimation(
                -view.findViewById<ImageView>(R.id.cloud4).width.toFloat(),
                w.toFloat(),
                200f,
                200f,
                Animation.INFINITE,
                200000,
                LinearInterpolator()
            )
        )

    override fun onAnimationStart(animation: Animation?) = Unit
}
