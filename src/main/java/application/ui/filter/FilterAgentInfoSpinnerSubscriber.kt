/*
 * Wires a spinner to an Rx emitter by installing the listener that emits Frequency values, then
 * registering a cancellation that removes that listener again.
 */
package application.ui.filter

import android.widget.Spinner
import model.Frequency
import rx.Emitter

class FilterAgentInfoSpinnerSubscriber(private val spinner: Spinner)
    : (@ParameterName("emitter") Emitter<Frequency>) -> Unit {

    override fun invoke(emitter: Emitter<Frequency>) {

        spinner.onItemSelectedListener = FilterAgentInfoSpinnerListener(emitter, spinner)
        // Unsubscribing therefore nulls the spinner's listener.
        emitter.setCancellation(FilterAgentInfoSpinnerCancel(spinner))
    }
}
