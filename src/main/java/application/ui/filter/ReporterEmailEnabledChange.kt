/*
 * Runs when the email-enabled switch changes. It pushes view.currentReporterInfo() into the cache,
 * shows the frequency selector only while email is on, and enables or disables the email field to
 * match.
 */
package application.ui.filter

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout
import common.extensions.beVisibleIf
import rx.subjects.BehaviorSubject
import sk.azet.nehnutelnosti.R

internal class ReporterEmailEnabledChange(
        private val cache: BehaviorSubject<FilterReporterInfo>,
        private val view: View
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        cache.onNext(view.currentReporterInfo())
        view.findViewById<FrameLayout>(R.id.frequency_select_container).let { layout ->
            layout.beVisibleIf(it)
        }
        view.findViewById<AppCompatEditText>(R.id.filter_reporter_email_edittext).setEnabled(it)
        // The error text is cleared only when email is turned off. Turning it back on leaves any
        // existing error as it is, and errorEnabled is not changed here.
        if (it.not())
            view.findViewById<TextInputLayout>(R.id.filter_reporter_email_layout).setError(null)
    }
}
