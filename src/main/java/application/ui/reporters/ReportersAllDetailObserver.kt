/*
 * Turns the state of a reporter-detail load into the reporters screen, updating the recycler list
 * and the swipe-to-refresh layout for the error, loading and loaded cases. Every refresh handler
 * and retry event asks for LoadReportersDetail for the reporter selected in the spinner, so that
 * selection must be a Reporter or the code throws. A loaded value also stores its reporter id in
 * reporterId, the kind of reference ReportersAllSpinnerObserver reads to choose its selection. A
 * null state changes nothing.
 */
package application.ui.reporters

import android.view.View
import androidx.appcompat.widget.AppCompatSpinner
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import api.PropError
import app.AppEvent
import application.send
import application.ui.discover.ERROR_TAG
import application.ui.discover.showFullErrorState
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import common.support.RecyclerListView
import functional.State
import functional.Update
import kotlin.jvm.internal.Ref
import model.advertisements.Reporter
import model.advertisements.ReporterDetail
import model.advertisements.ReporterId
import sk.azet.nehnutelnosti.R

class ReportersAllDetailObserver(
    private val view: View,
    private val reporterId: Ref.ObjectRef<ReporterId>
) :
    (State<PropError, ReporterDetail>?) -> Unit {
    override fun invoke(results: State<PropError, ReporterDetail>?) {
        when (results) {
            is State.Error -> {
                // The listener reads the spinner selection when the user pulls, not now, so a
                // retry follows whatever reporter is chosen at that moment.
                view.findViewById<SwipeRefreshLayout>(R.id.reporter_all_refresh)
                    .setOnRefreshListener {
                        view.send(
                            AppEvent.LoadReportersDetail(
                                (view.findViewById<AppCompatSpinner>(R.id.reporter_all_spinner).selectedItem as? Reporter
                                    ?: throw RuntimeException("not acceptable type")).id
                            )
                        )
                    }
                view.findViewById<SwipeRefreshLayout>(R.id.reporter_all_refresh).isRefreshing =
                    false

                // Replaces the whole list with a single error item; its retry event takes the
                // reporter id from the selection now, when the error is shown.
                view.findViewById<RecyclerListView>(R.id.reporter_all_recycler)
                    .show(
                        listOf(
                            showFullErrorState(
                                results.value,
                                AppEvent.LoadReportersDetail(
                                    (view.findViewById<AppCompatSpinner>(R.id.reporter_all_spinner).selectedItem as? Reporter
                                        ?: throw RuntimeException("not acceptable type")).id
                                )
                            )
                        )
                    )

                // Called here only for its side effect; in the Value branch its result becomes the
                // snackbar text instead.
                view.context.handleAndResolveError(results.value)
            }
            is State.Loading -> {
                // The placeholder appears only when the list is empty or its first child is the
                // error item, so loaded content stays visible during a reload; with no adapter,
                // itemCount is null, so the first test fails and only the tag test remains.
                if (view.findViewById<RecyclerListView>(R.id.reporter_all_recycler).adapter?.itemCount == 0 || view.findViewById<RecyclerListView>(
                        R.id.reporter_all_recycler
                    ).getChildAt(0)?.tag == ERROR_TAG) {
                    view.findViewById<RecyclerListView>(R.id.reporter_all_recycler)
                        .show(loadingAdvertItem())
                }
            }

            is State.Value -> {
                view.showContent(results.value)

                // Keeps the loaded reporter's id so the spinner can select it again after its
                // adapter is rebuilt.
                reporterId.element = results.value.data.reporterId

                val layout = view.findViewById<SwipeRefreshLayout>(R.id.reporter_all_refresh)
                layout.setOnRefreshListener {
                    view.send(
                        AppEvent.LoadReportersDetail(
                            (view.findViewById<AppCompatSpinner>(R.id.reporter_all_spinner).selectedItem as? Reporter
                                ?: throw RuntimeException("not acceptable type")).id
                        )
                    )
                }
                // The refresh status is separate from the data: a failed refresh shows a snackbar
                // and keeps the loaded content on screen.
                val value = results.value.refresh
                if (value is Update.Error) {
                    view.findViewById<CoordinatorLayout>(R.id.reporter_all_linear_layout)
                        .showInfoSnackBar(
                        view.context.handleAndResolveError(
                            value.value
                        )
                    )
                }
                // The indicator stays on only while a refresh is Running; any other status turns
                // it off.
                layout.isRefreshing = value is
                        Update.Running
            }
            else -> Unit
        }
    }
}
