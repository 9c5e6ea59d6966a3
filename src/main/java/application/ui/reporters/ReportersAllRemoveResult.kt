/*
 * Reacts to the outcome of removing a reporter. A value finishes the activity. An error shows the
 * resolved error message in a snackbar on the reporter layout and then sends CleanRemoveReporter.
 * A null or any other state does nothing.
 */
package application.ui.reporters

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import api.PropError
import app.AppEvent
import application.send
import common.extensions.activity
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import functional.State
import model.advertisements.RemoveReporters
import sk.azet.nehnutelnosti.R

class ReportersAllRemoveResult(private val view: View) : (State<PropError, RemoveReporters>?) -> Unit {

    override fun invoke(state: State<PropError, RemoveReporters>?) {
        when {
            state is State.Value -> view.activity.finish()
            // The activity must contain a CoordinatorLayout with this id for the snackbar to be
            // shown.
            state is State.Error -> view.activity.findViewById<CoordinatorLayout>(
                    R.id.reporter_all_linear_layout).run {
                showInfoSnackBar(view.context.handleAndResolveError(state.value))
            }
        }
        // The clean event is sent only for errors, after the snackbar; the value branch finishes
        // the activity instead.
        if (state is State.Error) view.send(AppEvent.CleanRemoveReporter)
    }

}
