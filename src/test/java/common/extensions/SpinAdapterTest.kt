/*
 * Checks that SpinAdapter and SpinAdapterWithDropdown both lay out no row when given an empty
 * list. Each adapter goes into a fresh Spinner that becomes the activity's content. The main
 * looper is then idled before the spinner's child count is read.
 */
package common.extensions

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.TextView
import application.Robo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpinAdapterTest {

    @After fun end() = Robo.endActivities()

    @Test
    fun aSpinnerOverAnEmptyListShowsNoRow() {
        val activity = Robo.start(Activity::class.java)
        // row takes the item text and returns a view builder. The builder gets an inflate function
        // from the adapter and sets the text on a simple_list_item_1 TextView. The dropdown
        // adapter gets the same builder for both of its views.
        val row: (String) -> ((Int) -> View) -> View = { text -> { inflate -> (inflate(android.R.layout.simple_list_item_1) as TextView).also { it.text = text } } }
        listOf<BaseAdapter>(SpinAdapter(activity, emptyList(), row), SpinAdapterWithDropdown(activity, emptyList(), row, row)).forEach { adapter ->
            val spinner = Spinner(activity).also { it.adapter = adapter }
            activity.setContentView(spinner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Runs the main-thread work queued by setContentView, so any layout pass has happened
            // before the count is read. A zero count is only meaningful after that.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0, spinner.childCount)
        }
    }
}
