/*
 * Spinner listener that forwards each selection to a Sort emitter.
 */
package application.ui.filter

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import model.Sort
import rx.Emitter

class FilterSortItemSelectedListener(private val emitter: Emitter<Sort>, private val spinner: Spinner) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
        // Uses the spinner's selectedItem instead of p2. A null or non-Sort item throws
        // RuntimeException, and a cleared selection emits nothing.
        emitter.onNext(spinner.selectedItem as? Sort ?: throw RuntimeException("not acceptable type"))
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {}
}
