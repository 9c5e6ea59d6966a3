/*
 * Shows the result of updating a reporter as a snackbar on the reporter layout: a success message
 * for a value, or the resolved error message for an error. After either outcome it sends
 * CleanUpdateReporter. A null or any other state leaves the screen unchanged.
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
import common.extensions.string
import functional.State
import model.advertisements.UpdateReporters
import sk.azet.nehnutelnosti.R

class ReportersAllUpdateResult(
        val view: View) : (State<PropError, UpdateReporters>?) -> Unit {

    override fun invoke(state: State<PropError, UpdateReporters>?) {
        // Kept in a local so the final clean-up check can reuse the value test alongside the error
        // test.
        val stateValue = state is State.Value
        if (stateValue) {
            view.activity.findViewById<CoordinatorLayout>(R.id.reporter_all_linear_layout).
                    showInfoSnackBar(view.string(R.string.reporters_update_dialog_success))
        } else if (state is State.Error) {
            view.activity.findViewById<CoordinatorLayout>(R.id.reporter_all_linear_layout).run {
                showInfoSnackBar(view.context.handleAndResolveError(state.value))
            }
        }
        // Unlike ReportersAllRemoveResult, the activity stays open here, so the clean event
        // follows both success and error.
        if (stateValue || state is State.Error) view.send(AppEvent.CleanUpdateReporter)
    }

}
