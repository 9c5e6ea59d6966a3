package application

import application.ui.WalkthroughActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import sk.azet.nehnutelnosti.R

/**
 * The start command (`mvn -B test -Prun`, not part of `mvn test`): starts the stand-in server, launches the
 * onboarding with the real App under Robolectric, prints the texts the screen shows and writes a PNG
 * (-Dlaunch.png=…, default target/launch.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @Test
    fun run() {
        val server = Robo.startServer()
        println("LAUNCH stand-in server ${server.apiBaseUrl}")
        try {
            val activity = Robolectric.buildActivity(WalkthroughActivity::class.java).setup().get()
            val next = activity.findViewById<android.view.View>(R.id.wlk_first_next)
            val retry = activity.findViewById<android.view.View>(R.id.wlk_first_error)
            // the welcome step downloads the lookup tables, then offers "next" (or "retry" on failure)
            Robo.waitUntil("the welcome step") { next.isShown || retry.isShown }
            val root = activity.window.decorView
            for (t in Robo.visibleTexts(root)) println("LAUNCH TEXT $t")
            val out = File(System.getProperty("launch.png", "target/launch.png"))
            Robo.screenshot(root, out)
            println("LAUNCH PNG ${out.absolutePath} (${out.length()} bytes)")
        } finally {
            server.stop()
        }
    }
}
