/*
 * Checks that RecyclerListView shows one row per item passed to show, and that a row's bind
 * subscriptions keep updating it while the list is attached. Each item is built by showAs from a
 * layout, the item's title, a bind function that subscribes observables, and a binder that fills
 * the fixed text. A single BehaviorSubject feeds the price to every row.
 */
package common.support

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import application.Robo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.subjects.BehaviorSubject

@RunWith(RobolectricTestRunner::class)
class RecyclerListViewTest {

    @After fun end() = Robo.endActivities()

    @Test
    fun showsTheItemsItIsGivenAndBindsThemWhileAttached() {
        val activity = Robo.start(Activity::class.java)
        val list = RecyclerListView(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(list)
        // A BehaviorSubject replays its latest value, so each row gets "100 €" as soon as it
        // binds.
        val prices = BehaviorSubject.create("100 €")

        list.show(listOf("flat", "house").map { title ->
            showAs(android.R.layout.simple_list_item_2, title,
                bind = { bind -> bind(prices) { findViewById<TextView>(android.R.id.text2).text = it } },
                binder = { findViewById<TextView>(android.R.id.text1).text = title })
        })
        // Runs the queued layout so the rows exist as children before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
            .map { "${it.findViewById<TextView>(android.R.id.text1).text} ${it.findViewById<TextView>(android.R.id.text2).text}" }
        assertEquals(listOf("flat 100 €", "house 100 €"), rows())

        // No looper idle follows: the subject's new value reaches the bound rows by the time
        // onNext returns.
        prices.onNext("90 €")
        assertEquals(listOf("flat 90 €", "house 90 €"), rows())
    }
}
