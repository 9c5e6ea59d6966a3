/*
 * Subscription body for range slider drag results: when invoked, it attaches a tracking listener
 * to the filter's MultiSlider so that a finished drag emits both thumb values.
 */
package application.ui.filter

import android.view.View
import io.apptik.widget.MultiSlider
import kotlin.jvm.internal.Ref
import rx.Emitter
import sk.azet.nehnutelnosti.R

/**
 * changedFromText is shared with the listener, which clears it whenever a drag starts.
 */
class FilterNumberFromToDragEnd(
    private val view: View,
    private val changedFromText: Ref.BooleanRef
) : Function1<Emitter<Pair<Int, Int>>, Unit> {
    override fun invoke(emitter: Emitter<Pair<Int, Int>>) {
        view.findViewById<MultiSlider>(R.id.filter_number_from_to_rangebar).setOnTrackingChangeListener(
            FilterNumberFromToTrackingListener(
                changedFromText,
                emitter
            )
        )
    }
}
