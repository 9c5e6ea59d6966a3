/*
 * Subscription body that, when invoked, registers a FilterNumberSeekbarListener wrapping the
 * emitter as the thumb value change listener of the filter's range slider.
 */
package application.ui.filter

import android.view.View
import io.apptik.widget.MultiSlider
import rx.Emitter
import sk.azet.nehnutelnosti.R

class FilterNumberFromToSeekbarNumber(private val view: View) : Function1<Emitter<Pair<Int, Int>>, Unit> {
    override fun invoke(emitter: Emitter<Pair<Int, Int>>) {
        view.findViewById<MultiSlider>(R.id.filter_number_from_to_rangebar).setOnThumbValueChangeListener(FilterNumberSeekbarListener(emitter))
    }
}
