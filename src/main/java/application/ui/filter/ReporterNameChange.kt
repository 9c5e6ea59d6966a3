/*
 * Keeps the reporter cache in step with the name field. Each text change pushes
 * view.currentReporterInfo() into the cache and then removes the error text and error state from
 * the name input layout.
 */
package application.ui.filter

import android.view.View
import com.google.android.material.textfield.TextInputLayout
import rx.subjects.BehaviorSubject
import sk.azet.nehnutelnosti.R

internal class ReporterNameChange(
        private val cache: BehaviorSubject<FilterReporterInfo>,
        private val view: View
) : (String) -> Unit {
    override fun invoke(it: String) {
        cache.onNext(view.currentReporterInfo())
        view.findViewById<TextInputLayout>(R.id.filter_reporter_name_layout).setError(null)
        view.findViewById<TextInputLayout>(R.id.filter_reporter_name_layout).setErrorEnabled(false)
    }
}
