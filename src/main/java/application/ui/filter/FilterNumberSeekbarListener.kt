/*
 * Forwards every thumb move to the Rx emitter as the current (thumb 0, thumb 1) pair, whichever
 * thumb moved. A null slider emits nothing.
 */
package application.ui.filter

import io.apptik.widget.MultiSlider
import rx.Emitter

class FilterNumberSeekbarListener(private val emitter: Emitter<Pair<Int, Int>>):
        MultiSlider.OnThumbValueChangeListener {

    override fun onValueChanged(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, thumbIndex: Int, value: Int) {

        if (multiSlider != null) {
            emitter.onNext(multiSlider.getThumb(0).value to
                    multiSlider.getThumb(1).value)
        }

    }
}
