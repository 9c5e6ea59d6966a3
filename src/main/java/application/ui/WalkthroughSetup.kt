/*
 * Sets up the walkthrough screen. It installs a back behaviour on the hosting activity, gives the
 * pager an adapter and a page indicator, and starts six movement animations on a balloon and five
 * cloud images. It then binds the walkthrough state to a navigator for this view. Every animation
 * is built from the root view's width and gets a listener that holds the view and that same width.
 * If the view is already measured, the animations start at once; otherwise they start from a
 * pre-draw listener that removes itself after its first call.
 */
package application.ui

import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.core.view.NoSwipePager
import application.state
import common.extensions.activity
import common.extensions.movementAnimation
import common.rx.BindFunction
import me.relex.circleindicator.CircleIndicator
import sk.azet.nehnutelnosti.R

object WalkthroughSetup : (View, BindFunction) -> Unit {

  override fun invoke(view: View, bind: BindFunction) {
    // Replaces the activity's back handling for as long as this screen's behaviour stays
    // installed.
    view.activity.backBehaviour = WalkthroughBackBehaviour(view)
    view.findViewById<NoSwipePager>(R.id.wlk_viewpager).adapter = WalkthroughAdapter()
    view.findViewById<NoSwipePager>(R.id.wlk_viewpager).offscreenPageLimit = 2
    // The adapter is set first because the indicator reads the pager's adapter when it is
    // attached.
    view.findViewById<CircleIndicator>(R.id.pager_indicator).setViewPager(view.findViewById<NoSwipePager>(R.id.wlk_viewpager))

    // The animations start here only if both dimensions are known. For a width of 1080, the first
    // movement arguments are 108 for the balloon, 270 for cloud1, about 981.8 for cloud2, about
    // 830.8 for cloud3, 180 for cloud4 and 0 for cloud5.
    if (view.width != 0 && view.height != 0) {
      val width = view.width
      view.findViewById<ImageView>(R.id.baloon).startAnimation(BalloonAnimationListener(view, width)
          .let { movementAnimation((width / 10f), width.toFloat(), 50f, 50f, 0, 40000, LinearInterpolator(), it) })

      view.findViewById<ImageView>(R.id.cloud1).startAnimation(Cloud1AnimationListener(view, width)
          .let { movementAnimation((width / 4f), width.toFloat(), 300f, 300f, 0, 170000, LinearInterpolator(), it) })

      view.findViewById<ImageView>(R.id.cloud2).startAnimation(Cloud2AnimationListener(view, width)
          .let { movementAnimation((width / 1.1f), width.toFloat(), 400f, 400f, 0, 120000, LinearInterpolator(), it) })

      view.findViewById<ImageView>(R.id.cloud3).startAnimation(Cloud3AnimationListener(view, width)
          .let { movementAnimation((width / 1.3f), width.toFloat(), 100f, 100f, 0, 100000, LinearInterpolator(), it) })

      view.findViewById<ImageView>(R.id.cloud4).startAnimation(Cloud4AnimationListener(view, width)
          .let { movementAnimation((width / 6f), width.toFloat(), 200f, 200f, 0, 200000, LinearInterpolator(), it) })

      view.findViewById<ImageView>(R.id.cloud5).startAnimation(Cloud5AnimationListener(view, width)
          .let { movementAnimation(0f, width.toFloat(), 100f, 100f, 0, 90000, LinearInterpolator(), it) })
    } else {
      // Start the animations once the view has been measured
      view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
          // This check passes when either dimension is non-zero. If both are still zero, no
          // animation starts on this pass.
          if (view.width != 0 || view.height != 0) {
            val width = view.width
            view.findViewById<ImageView>(R.id.baloon).startAnimation(BalloonAnimationListener(view, width)
                .let { movementAnimation((width / 10f), width.toFloat(), 50f, 50f, 0, 40000, LinearInterpolator(), it) })

            view.findViewById<ImageView>(R.id.cloud1).startAnimation(Cloud1AnimationListener(view, width)
                .let { movementAnimation((width / 4f), width.toFloat(), 300f, 300f, 0, 170000, LinearInterpolator(), it) })

            view.findViewById<ImageView>(R.id.cloud2).startAnimation(Cloud2AnimationListener(view, width)
                .let { movementAnimation((width / 1.1f), width.toFloat(), 400f, 400f, 0, 120000, LinearInterpolator(), it) })

            view.findViewById<ImageView>(R.id.cloud3).startAnimation(Cloud3AnimationListener(view, width)
                .let { movementAnimation((width / 1.3f), width.toFloat(), 100f, 100f, 0, 100000, LinearInterpolator(), it) })

            view.findViewById<ImageView>(R.id.cloud4).startAnimation(Cloud4AnimationListener(view, width)
                .let { movementAnimation((width / 6f), width.toFloat(), 200f, 200f, 0, 200000, LinearInterpolator(), it) })

            view.findViewById<ImageView>(R.id.cloud5).startAnimation(Cloud5AnimationListener(view, width)
                .let { movementAnimation(0f, width.toFloat(), 100f, 100f, 0, 90000, LinearInterpolator(), it) })
          }
          // The listener is removed after its first call even if the animations did not start. The
          // isAlive check is needed because removing a listener from a dead observer throws.
          if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnPreDrawListener(this)
          }
          // Returning true lets the current frame go on drawing.
          return true
        }
      })
    }

    // Each wlkState emission goes to a navigator bound to this view.
    bind.invoke(view.state.wlkState, WalkthroughStateNavigator(view))
  }

}
