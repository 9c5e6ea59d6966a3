/*
 * Pushes a fresh snapshot of the reporter info, read from the view, into the shared cache whenever
 * a frequency is picked.
 */
package application.ui.filter

import android.view.View
import model.Frequency
import rx.subjects.BehaviorSubject

class FilterAgentInfoFrequencyHandler(private val cache: BehaviorSubject<FilterReporterInfo>,
                                      private val view: View)
    : (@ParameterName("frequency") Frequency) -> Unit {

    override fun invoke(frequency: Frequency) {
        // The frequency argument is not used; the value emitted is whatever
        // view.currentReporterInfo() builds.
        cache.onNext(view.currentReporterInfo())
    }
}
