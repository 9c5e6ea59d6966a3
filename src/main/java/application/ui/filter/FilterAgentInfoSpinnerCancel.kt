/*
 * Detaches the spinner's selection listener when the frequency stream is cancelled, so later
 * selections reach no finished emitter.
 */
package application.ui.filter

import android.widget.Spinner
import rx.functions.Cancellable

class FilterAgentInfoSpinnerCancel(private val spinner: Spinner) : Cancellable {
    override fun cancel() {
        spinner.onItemSelectedListener = null
    }
}
