/*
 * Subscription body for spinner selections: installs a FilterSpinnerItemSelectedListener and
 * registers a cancellation that removes it on unsubscribe.
 */
package application.ui.filter

import android.widget.Spinner
import rx.Emitter

class FilterSpinnerSelectionObservable(private val spinner: Spinner) : Function1<Emitter<SpinnerItem>, Unit> {
    override fun invoke(emitter: Emitter<SpinnerItem>) {
        spinner.onItemSelectedListener = FilterSpinnerItemSelectedListener(emitter, spinner)
        emitter.setCancellation(FilterSpinnerCancellation(spinner))
    }
}
