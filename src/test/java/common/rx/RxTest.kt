/*
 * Exercises whenAttached, which ties subscriptions to a view's attachment, and the
 * textChangedEvent, checkedEvent and changedEvent observables. Every view lives in a FrameLayout
 * set as the content of an activity started for each test. Adding and removing a child therefore
 * attaches and detaches it.
 */
package common.rx

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Switch
import application.Robo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.subjects.PublishSubject

@RunWith(RobolectricTestRunner::class)
class RxTest {

    private val activity = Robo.start(Activity::class.java)
    private val root = FrameLayout(activity).also { activity.setContentView(it) }

    @After fun end() = Robo.endActivities()

    @Test
    fun whenAttachedBindsOnlyWhileTheViewIsAttached() {
        val source = PublishSubject.create<Int>()
        val seen = mutableListOf<Int>()
        val view = View(activity)
        view.whenAttached { bind -> bind(source) { seen += it } }

        // The view is not attached yet, so 0 is dropped.
        source.onNext(0)
        root.addView(view)
        source.onNext(1)
        root.removeView(view)
        // Detaching unsubscribes, leaving the subject with no observers, so 2 is dropped. Adding
        // the view again subscribes anew, so 3 arrives.
        assertFalse(source.hasObservers())
        source.onNext(2)
        root.addView(view)
        source.onNext(3)
        assertEquals(listOf(1, 3), seen)

        // a view already attached is bound at once
        val attached = View(activity).also { root.addView(it) }
        attached.whenAttached { bind -> bind(source) { seen += it * 10 } }
        // Both views are now bound. The single 4 reaches the first handler as 4 and the second as
        // 40, in the order they subscribed.
        source.onNext(4)
        assertEquals(listOf(1, 3, 4, 40), seen)
    }

    @Test
    fun viewEventsEmitLaterChangesNotTheValueShownOnSubscribe() {
        val text = EditText(activity).apply { setText("note") }
        val switch = Switch(activity).apply { isChecked = true }
        val seekBar = SeekBar(activity).apply { max = 10 }
        val events = mutableListOf<Any>()
        val subscriptions = listOf(
            text.textChangedEvent().subscribe { events += it },
            switch.checkedEvent().subscribe { events += it },
            seekBar.changedEvent().subscribe { events += it }
        )
        // Subscribing emits nothing for the text, checked state and progress that were already
        // set.
        assertEquals(emptyList<Any>(), events)

        text.setText("new note")
        switch.isChecked = false
        seekBar.progress = 4
        // The seek bar emits a pair: the new progress, 4, and false.
        assertEquals(listOf("new note", false, 4 to false), events)

        subscriptions.forEach { it.unsubscribe() }
        text.setText("after")
        switch.isChecked = true
        // After unsubscribing, later changes add nothing, so the list keeps the three values
        // above.
        assertEquals(3, events.size)
    }
}
