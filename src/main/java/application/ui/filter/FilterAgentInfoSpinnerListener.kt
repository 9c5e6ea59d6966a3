/*
 * Forwards each spinner selection into an Rx emitter as a Frequency; a cleared selection emits
 * nothing.
 */
package application.ui.filter

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import model.Frequency
import rx.Emitter

class FilterAgentInfoSpinnerListener(private val emitter: Emitter<Frequency>,
                              private val spinner: Spinner)
    : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long) {

        // The value comes from spinner.selectedItem rather than from position, so this relies on
        // the spinner's items being Frequency objects; any other item type throws a
        // RuntimeException.
        val frequency = spinner.selectedItem
        if (frequency !is Frequency) throw RuntimeException("not acceptable type")
        emitter.onNext(frequency)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }
}
