/*
 * Checks the entry screen under Robolectric. The drifting views get their TranslateAnimation only
 * after layout has happened, and the button opens the home-screen guide page in a viewer.
 */
package ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.Button
import application.Robo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.azet.nehnutelnosti.R

@RunWith(RobolectricTestRunner::class)
class EntryActivityTest {

    /**
     * These are the six views that are each expected to get a TranslateAnimation once the root has
     * a width.
     */
    private val drifting = listOf(
        R.id.farewell_baloon, R.id.farewell_cloud1, R.id.farewell_cloud2,
        R.id.farewell_cloud3, R.id.farewell_cloud4, R.id.farewell_cloud5
    )

    @After fun end() = Robo.endActivities()

    @Test
    fun driftsStartOnceLaidOutAndTheButtonOpensTheGuide() {
        // The activity is only created here, so there is no layout pass yet.
        val controller = Robo.build(EntryActivity::class.java).create()
        val activity = controller.get()
        // not laid out yet: nothing moves
        drifting.forEach { assertNull(activity.findViewById<View>(it).animation) }

        controller.start().resume().visible()
        // Idling the main looper runs the pending layout and the callbacks posted during it.
        shadowOf(Looper.getMainLooper()).idle()
        val width = activity.findViewById<View>(R.id.farewell_root).width
        // A nonzero root width shows that layout happened before the animations are checked.
        assertTrue(width > 0)
        drifting.forEach { assertTrue(activity.findViewById<View>(it).animation is TranslateAnimation) }

        activity.findViewById<Button>(R.id.farewell_button).performClick()
        // Robolectric only records a started activity; nextStartedActivity reads that record.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://portal.example/magazine/home-screen-guide", intent.dataString)
    }
}
