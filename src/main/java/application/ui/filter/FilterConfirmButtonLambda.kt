/*
 * Renders the histogram query state onto the confirm card, switching which child of the card is
 * visible through keepVisibleOnly. A value shows the count text and loading shows the progress
 * bar. An error shows a snackbar and restores the text.
 */
package application.ui.filter

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import api.PropError
import common.extensions.handleAndResolveError
import common.extensions.keepVisibleOnly
import common.extensions.showInfoSnackBar
import common.extensions.string
import filter.HistogramInfo
import functional.State
import model.FilterContent
import sk.azet.nehnutelnosti.R

/** Updates the confirm button with the histogram count (text depends on [FilterContent]),
 * a loading indicator or an error **/
internal class FilterConfirmButtonLambda(val view: View,
                                         val content: FilterContent) : (State<PropError, HistogramInfo>) -> Unit {
    override fun invoke(state: State<PropError, HistogramInfo>) {
        when (state) {

            is State.Value -> {
                // Uses only the first histogram entry. With no entries or a null count, the method
                // returns and leaves the card as it was.
                val actualCount = state.value.data.firstOrNull()?.count ?: return
                val confirm = view.findViewById<CardView>(R.id.filter_confirm)
                confirm.keepVisibleOnly(view.findViewById<TextView>(R.id.filter_confirm_text).id)
                // Discovery and NoAnimation share the save label. Each label gets the count
                // formatted by thousandStyle and wrapped in parentheses.
                view.findViewById<TextView>(R.id.filter_confirm_text).text =
                        when (content) {
                            is FilterContent.Discovery -> view.string(R.string.filter_save, "(${actualCount.thousandStyle()})")
                            is FilterContent.NoAnimation -> view.string(R.string.filter_save, "(${actualCount.thousandStyle()})")
                            is FilterContent.AddReporter -> view.string(R.string.filter_confirm, "(${actualCount.thousandStyle()})")
                            is FilterContent.UpdateReporter -> view.string(R.string.filter_update, "(${actualCount.thousandStyle()})")
                        }
            }

            is State.Loading -> {
                val confirm = view.findViewById<CardView>(R.id.filter_confirm)
                confirm.keepVisibleOnly(view.findViewById<ProgressBar>(R.id.filter_confirm_loading).id)
            }

            is State.Error -> {

                // The error is resolved through the context helper into what showInfoSnackBar
                // displays on the filter_layout root.
                val error = view.context.handleAndResolveError(state.value)
                val rootView = view.findViewById<CoordinatorLayout>(R.id.filter_layout)

                rootView.showInfoSnackBar(error)

                val confirm = view.findViewById<CardView>(R.id.filter_confirm)
                // Switching back to the text after an error keeps the loading indicator from
                // staying visible.
                confirm.keepVisibleOnly(view.findViewById<TextView>(R.id.filter_confirm_text).id)
            }
        }
    }
}
