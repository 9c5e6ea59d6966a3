/*
 * On unsubscribe, clears the spinner's selection listener so selections stop reaching the emitter.
 */
package application.ui.filter

import android.widget.Spinner
import rx.functions.Cancellable

class FilterSpinnerCancellation(private val spinner: Spinner) : Cancellable {
    override fun cancel() {
        spinner.onItemSelectedListener = null
    }
}
