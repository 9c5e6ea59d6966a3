/*
 * Subscription body for sort selections: installs a FilterSortItemSelectedListener on the spinner
 * and registers a cancellation that removes it on unsubscribe.
 */
package application.ui.filter

import android.widget.Spinner
import model.Sort
import rx.Emitter

class FilterSortSelectionObservable(private val spinner: Spinner) : Function1<Emitter<Sort>, Unit> {
    override fun invoke(emitter: Emitter<Sort>) {
        spinner.onItemSelectedListener = FilterSortItemSelectedListener(emitter, spinner)
        emitter.setCancellation(FilterSortCancellation(spinner))
    }
}
