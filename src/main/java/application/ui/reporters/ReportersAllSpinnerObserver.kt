/*
 * Fills the reporter spinner from the result of the reporters list load and starts that load when
 * no state exists yet. On an error, the recycler shows a full error item that retries
 * LoadReporters. Loading states are ignored.
 */
package application.ui.reporters

import android.view.View
import androidx.appcompat.widget.AppCompatSpinner
import api.PropError
import app.AppEvent
import application.send
import application.ui.discover.showFullErrorState
import common.extensions.SpinAdapterWithDropdown
import common.support.RecyclerListView
import functional.State
import kotlin.jvm.internal.Ref
import model.advertisements.ReporterId
import model.advertisements.Reporters
import sk.azet.nehnutelnosti.R

class ReportersAllSpinnerObserver(
    private val view: View,
    private val reporterId: Ref.ObjectRef<ReporterId>
) : (State<PropError, Reporters>?) -> Unit {
    override fun invoke(results: State<PropError, Reporters>?) {
        when (results) {
            is State.Error -> view.findViewById<RecyclerListView>(
                R.id.reporter_all_recycler
            )
                .show(listOf(showFullErrorState(results.value, AppEvent.LoadReporters)))

            is State.Value -> {
                // An empty list leaves the spinner's current adapter and selection unchanged.
                if (results.value.data.isNotEmpty()) {
                    view.findViewById<AppCompatSpinner>(R.id.reporter_all_spinner).apply {
                        adapter = SpinAdapterWithDropdown(
                            context,
                            results.value.data,
                            ReportersAllSpinnerItemProvider,
                            ReportersAllDropdownItemProvider
                        )
                        // Finds the reporter remembered in reporterId; indexOfFirst gives -1 when
                        // no id matches.
                        val index = (results.value.data).indexOfFirst {
                            it.id == reporterId.element
                        }
                        setSelection(index)
                    }
                }
            }
            // A null state means nothing has been requested yet, so this sends the first load.
            null -> view.send(AppEvent.LoadReporters)
            else -> Unit
        }
    }
}
