/*
 * On unsubscribe, clears the sort spinner's selection listener so no further selections are
 * emitted.
 */
package application.ui.filter

import android.widget.Spinner
import rx.functions.Cancellable

class FilterSortCancellation(private val spinner: Spinner) : Cancellable {
    override fun cancel() {
        spinner.onItemSelectedListener = null
    }
}
