/*
 * Reacts to a VersionDB load state: a value triggers refreshFilter, an error shows a snackbar, and
 * the progress bar is shown only while loading.
 */
package application.ui.filter

import android.view.View
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import api.PropError
import common.extensions.activity
import common.extensions.beVisibleIf
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import functional.State
import unnamed.VersionDB
import sk.azet.nehnutelnosti.R

internal class FilterStateLambda(val view: View) : (State<PropError, VersionDB>) -> Unit {

    override fun invoke(state: State<PropError, VersionDB>) {

        when (state) {

            is State.Value -> refreshFilter.onNext(Unit)

            is State.Error -> {

                val error = view.context.handleAndResolveError(state.value)
                // The snackbar root is looked up through the activity rather than this view.
                val rootView = view.activity.findViewById<CoordinatorLayout>(R.id.filter_layout)

                rootView.showInfoSnackBar(error)
            }
            else -> {}
        }

        // Runs after every state, so the progress bar hides on both value and error.
        view.findViewById<ProgressBar>(R.id.filter_progress).beVisibleIf(state is State.Loading)
    }
}
