/*
 * Tracking listener for the range slider: a touch start clears the shared changedFromText flag,
 * and a touch end emits a (thumb 0, thumb 1) pair.
 */
package application.ui.filter

import io.apptik.widget.MultiSlider
import kotlin.jvm.internal.Ref
import rx.Emitter

class FilterNumberFromToTrackingListener(
    private val changedFromText: Ref.BooleanRef,
    private val emitter: Emitter<Pair<Int, Int>>
) : MultiSlider.OnTrackingChangeListener {
    override fun onStartTrackingTouch(multislider: MultiSlider?, thumb: MultiSlider.Thumb?, value: Int) {
        changedFromText.element = false
    }

    override fun onStopTrackingTouch(multislider: MultiSlider?, thumb: MultiSlider.Thumb?, value: Int) {
        // A null slider emits nothing. Both values are read from the slider rather than from
        // value, so the pair holds both ends.
        multislider?.let {
            emitter.onNext(it.getThumb(0).value to it.getThumb(1).value)
        }
    }
}
