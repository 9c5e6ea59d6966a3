package application.ui.filter

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import rx.Emitter

class FilterSpinnerItemSelectedListener(
    private val emitter: Emitter<SpinnerItem>,
    private val spinner: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
        // Reads the spinner's selected item, not p2; a null or non-SpinnerItem item throws
        // RuntimeException.
        emitter.onNext(spinner.selectedItem as? SpinnerItem ?: throw RuntimeException("not acceptable type"))
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {}
}
