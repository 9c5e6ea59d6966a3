/*
 * Shows a screen with a button that opens a fixed web page, plus a balloon and five clouds that
 * drift across it. Each drift is built by movementAnimation from the root's width, so the
 * animations start only once that width is known. If the root is already measured in onCreate they
 * start at once; otherwise a pre-draw listener starts them. In both paths every view first runs a
 * pass with its own start offset and duration. Its listener then starts a second pass from the
 * view's negative width, passing -1 where the first pass passed 0. The two branches repeat the
 * same six setups and must be changed together.
 */
package ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import common.extensions.movementAnimation
import sk.azet.nehnutelnosti.R

/**
 * Keeps no fields; all views and listeners are locals of onCreate, captured by the anonymous
 * callbacks.
 */
class EntryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every id looked up below belongs to this layout, so it must be set before any
        // findViewById call.
        setContentView(R.layout.activity_farewell)

        // Only root's width is read, and it serves as the shared travel value for all six
        // animations.
        val root = findViewById<View>(R.id.farewell_root)
        val balloon = findViewById<ImageView>(R.id.farewell_baloon)

        val cloud1 = findViewById<ImageView>(R.id.farewell_cloud1)
        val cloud2 = findViewById<ImageView>(R.id.farewell_cloud2)
        val cloud3 = findViewById<ImageView>(R.id.farewell_cloud3)
        val cloud4 = findViewById<ImageView>(R.id.farewell_cloud4)
        val cloud5 = findViewById<ImageView>(R.id.farewell_cloud5)

        // The button works at once, independent of whether the animations have started yet.
        findViewById<Button>(R.id.farewell_button).setOnClickListener {
            // Hands the URL to whichever app handles ACTION_VIEW for it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/magazine/home-screen-guide"))
            startActivity(intent)
        }

        // Root is not measured yet: start the animations once its size is known
        if (root.width == 0 || root.height == 0) {
            // The pre-draw callback runs after layout and before drawing, so by then the root
            // usually has its measured size.
            root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Setup runs once the root has any nonzero dimension, though only the width is
                    // used below.
                    if (root.width != 0 || root.height != 0) {
                        // Read once and captured by all listeners below, so the second passes
                        // reuse this width even if the root later resizes.
                        val rootWidth = root.width

                        // First balloon pass starts at a tenth of the width, e.g. 108 of 1080
                        // pixels, for 40 seconds.
                        balloon.startAnimation(movementAnimation(rootWidth.toFloat() / 10f, rootWidth.toFloat(), 50f, 50f, 0, 40000L, LinearInterpolator(), object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                // balloon.width is read when the first pass ends, so the view is
                                // already laid out and the start lies just off its left edge.
                                balloon.startAnimation(movementAnimation(-balloon.width.toFloat(), rootWidth.toFloat(), 50f, 50f, -1, 40000L, LinearInterpolator()))
                            }

                        override fun onAnimationRepeat(animation: Animation?) {
                            }
                        }))
                        // cloud1 starts at a quarter of the width, 270 of 1080, and runs 170
                        // seconds; its second pass passes 10f where this passes 300f.
                        cloud1.startAnimation(movementAnimation(rootWidth.toFloat() / 4f, rootWidth.toFloat(), 300f, 300f, 0, 170000L, LinearInterpolator(), object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                cloud1.startAnimation(movementAnimation(-cloud1.width.toFloat(), rootWidth.toFloat(), 10f, 10f, -1, 170000L, LinearInterpolator()))
                            }

                            override fun onAnimationStart(animation: Animation?) {
                            }

                        }))
                        // cloud2 starts near the right edge, 1080 / 1.1 ≈ 982, for 120 seconds.
                        cloud2.startAnimation(movementAnimation(rootWidth.toFloat() / 1.1f, rootWidth.toFloat(), 400f, 400f, 0, 120000L, LinearInterpolator(), object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationStart(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                cloud2.startAnimation(movementAnimation(-cloud2.width.toFloat(), rootWidth.toFloat(), 400f, 400f, -1, 120000L, LinearInterpolator()))
                            }

                        }))
                        // cloud3 starts at 1080 / 1.3 ≈ 831 and runs 100 seconds.
                        cloud3.startAnimation(movementAnimation(rootWidth.toFloat() / 1.3f, rootWidth.toFloat(), 100f, 100f, 0, 100000L, LinearInterpolator(), object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationStart(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                cloud3.startAnimation(movementAnimation(-cloud3.width.toFloat(), rootWidth.toFloat(), 100f, 100f, -1, 100000L, LinearInterpolator()))
                            }

                        }))
                        // cloud4 starts at a sixth of the width, 180 of 1080, and is the slowest,
                        // at 200 seconds.
                        cloud4.startAnimation(movementAnimation(rootWidth.toFloat() / 6f, rootWidth.toFloat(), 200f, 200f, 0, 200000L, LinearInterpolator(), object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationStart(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                cloud4.startAnimation(movementAnimation(-cloud4.width.toFloat(), rootWidth.toFloat(), 200f, 200f, -1, 200000L, LinearInterpolator()))
                            }

                        }))
                        // cloud5 is the only first pass that starts at 0 rather than a share of
                        // the width; it runs 90 seconds.
                        cloud5.startAnimation(movementAnimation(0f, rootWidth.toFloat(), 100f, 100f, 0, 90000L, LinearInterpolator(), object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationStart(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                cloud5.startAnimation(movementAnimation(-cloud5.width.toFloat(), rootWidth.toFloat(), 100f, 100f, -1, 90000L, LinearInterpolator()))
                            }

                        }))
                    }
                    // Removes the listener after its first call, whether or not the animations
                    // started, so setup runs at most once. The isAlive check avoids the exception
                    // a dead ViewTreeObserver throws on removal.
                    if (root.viewTreeObserver.isAlive)
                        root.viewTreeObserver.removeOnPreDrawListener(this)

                    // Returning true lets this frame draw rather than cancelling it.
                    return true
                }

            })
        } else {
            // The root is already measured, so the same six setups run directly without a
            // listener.
            val rootWidth = root.width

            // Same values as the deferred balloon setup above: a tenth of the width, 40 seconds.
            balloon.startAnimation(
                movementAnimation(
                    rootWidth.toFloat() / 10f,
                    rootWidth.toFloat(),
                    50f,
                    50f,
                    0,
                    40000L,
                    LinearInterpolator(),
                    object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                        }

                        // Chains the second pass from off the left edge; a change here must be
                        // mirrored in the deferred branch.
                        override fun onAnimationEnd(animation: Animation?) {
                            balloon.startAnimation(
                                movementAnimation(
                                    -balloon.width.toFloat(),
                                    rootWidth.toFloat(),
                                    50f,
                                    50f,
                                    -1,
                                    40000L,
                                    LinearInterpolator()
                                )
                            )
                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                        }
                    }
                )
            )
            // Matches the deferred cloud1 setup, including 10f in the second pass instead of 300f.
            cloud1.startAnimation(
                movementAnimation(
                    rootWidth.toFloat() / 4f,
                    rootWidth.toFloat(),
                    300f,
                    300f,
                    0,
                    170000L,
                    LinearInterpolator(),
                    object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        // cloud1.width is read at the end of the first pass, when the view has its
                        // laid-out size.
                        override fun onAnimationEnd(animation: Animation?) {
                            cloud1.startAnimation(
                                movementAnimation(
                                    -cloud1.width.toFloat(),
                                    rootWidth.toFloat(),
                                    10f,
                                    10f,
                                    -1,
                                    170000L,
                                    LinearInterpolator()
                                )
                            )
                        }

                        override fun onAnimationStart(animation: Animation?) {
                        }

                    }
                )
            )
            // Matches the deferred cloud2 setup: start at width / 1.1, 120 seconds, 400f in both
            // passes.
            cloud2.startAnimation(
                movementAnimation(
                    rootWidth.toFloat() / 1.1f,
                    rootWidth.toFloat(),
                    400f,
                    400f,
                    0,
                    120000L,
                    LinearInterpolator(),
                    object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            cloud2.startAnimation(
                                movementAnimation(
                                    -cloud2.width.toFloat(),
                                    rootWidth.toFloat(),
                                    400f,
                                    400f,
                                    -1,
                                    120000L,
                                    LinearInterpolator()
                                )
                            )
                        }

                    }
                )
            )
            // Matches the deferred cloud3 setup: start at width / 1.3, 100 seconds.
            cloud3.startAnimation(
                movementAnimation(
                    rootWidth.toFloat() / 1.3f,
                    rootWidth.toFloat(),
                    100f,
                    100f,
                    0,
                    100000L,
                    LinearInterpolator(),
                    object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            cloud3.startAnimation(
                                movementAnimation(
                                    -cloud3.width.toFloat(),
                                    rootWidth.toFloat(),
                                    100f,
                                    100f,
                                    -1,
                                    100000L,
                                    LinearInterpolator()
                                )
                            )
                        }

                    }
                )
            )
            // Matches the deferred cloud4 setup: start at a sixth of the width, 200 seconds.
            cloud4.startAnimation(
                movementAnimation(
                    rootWidth.toFloat() / 6f,
                    rootWidth.toFloat(),
                    200f,
                    200f,
                    0,
                    200000L,
                    LinearInterpolator(),
                    object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            cloud4.startAnimation(
                                movementAnimation(
                                    -cloud4.width.toFloat(),
                                    rootWidth.toFloat(),
                                    200f,
                                    200f,
                                    -1,
                                    200000L,
                                    LinearInterpolator()
                                )
                            )
                        }

                    }
                )
            )
            // Matches the deferred cloud5 setup: start at 0, 90 seconds.
            cloud5.startAnimation(
                movementAnimation(
                    0f,
                    rootWidth.toFloat(),
                    100f,
                    100f,
                    0,
                    90000L,
                    LinearInterpolator(),
                    object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            // Like the others, the second pass keeps the first pass's duration and
                            // the captured rootWidth.
                            cloud5.startAnimation(
                                movementAnimation(
                                    -cloud5.width.toFloat(),
                                    rootWidth.toFloat(),
                                    100f,
                                    100f,
                                    -1,
                                    90000L,
                                    LinearInterpolator()
                                )
                            )
                        }

                    }
                )
            )
        }
    }
}
