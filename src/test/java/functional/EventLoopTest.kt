/*
 * Checks eventLoop and IO.runAsync. eventLoop folds events from an inbox into a state published on
 * a subject. runAsync runs an effect's parts away from the caller and posts what they yield to an
 * inbox. The update function returns a new state and an IO. The loop hands the IO of each
 * successful update to the effect sink, even one with no parts, and passes an exception thrown by
 * update to the error sink without stopping.
 */
package functional

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subjects.ReplaySubject
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventLoopTest {

    @Test
    fun foldsEventsInOrderHandsOnEffectsAndGoesOnAfterAFailedUpdate() {
        val inbox = PublishSubject.create<Int>()
        val states = BehaviorSubject.create<List<Int>>()
        val effects = mutableListOf<IO<Int>>()
        val errors = mutableListOf<Throwable>()
        eventLoop(inbox, states, emptyList(), { effects += it }, { errors += it }) { state, event ->
            if (event < 0) throw IllegalStateException("bad event")
            (state + event) to (if (event == 2) io { 20 } else noIo)
        }
        // The initial state, an empty list, is published at once, before any event.
        assertEquals(emptyList<Int>(), states.value)

        inbox.onNext(1)
        inbox.onNext(-1)
        inbox.onNext(2)
        // Runs any work the loop queued on the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        // -1 throws, so it leaves the state alone. 1 gives [1], then 2 gives [1, 2] rather than
        // starting again from the empty list.
        assertEquals(listOf(1, 2), states.value)
        assertEquals(1, errors.size)
        // Two IOs reach the sink, one for each successful event: noIo with no parts for 1, and the
        // one-part io for 2. The failed event hands on none.
        assertEquals(listOf(0, 1), effects.map { it.parts.size })
        assertEquals(20, effects.last().parts.single()())
    }

    @Test
    fun runAsyncPostsWhatEachPartYieldsAndKeepsFailuresOutOfTheInbox() {
        val inbox = ReplaySubject.create<Int>()
        (io { 1 } + io<Int> { throw IllegalStateException("effect failed") } + io { 3 }).runAsync(inbox)

        // Two of the three parts succeed, so the test waits for two items, for at most 5 seconds.
        // The throwing part posts nothing.
        val posted = inbox.take(2).timeout(5, TimeUnit.SECONDS).toList().toBlocking().single()
        // The pause leaves time for the failing part to finish, so an error sent to the inbox
        // would show in hasThrowable.
        Thread.sleep(200)

        // Compared as sets, so the order in which the parts finished is not checked.
        assertEquals(setOf(1, 3), posted.toSet())
        assertFalse(inbox.hasThrowable())
    }
}
