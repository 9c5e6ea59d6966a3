/*
 * Wires the all-reporters screen by setting up the toolbar and handing each state stream and UI
 * event stream to an observer through the supplied bind function. A shared Ref holds the current
 * reporter id. It is seeded from the activity intent, and the spinner and detail observers both
 * use it. Spinner selections become an observable that first sends a detail-load event and then
 * follows the detail state for that id. Favourite-add results are split into errors and successes.
 * Each group is cleaned with an event and announced in a snackbar.
 */
package application.ui.reporters

import android.view.View
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import api.PropError

import app.AppEvent

import application.send
import application.state

import common.extensions.activity
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.extensions.tintDrawable
import common.observableEmitter
import common.rx.BindFunction

import functional.State

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import model.advertisements.AddToFavourites
import model.advertisements.Reporter
import model.advertisements.ReporterId

import rx.Observable

import sk.azet.nehnutelnosti.R

internal object ReportersAllBinder : (View, BindFunction) -> Unit {

    override fun invoke(view: View, bind: BindFunction) {


        view.findViewById<Toolbar>(R.id.reporter_all__toolbar).apply {
            overflowIcon = context.tintDrawable(R.drawable.ic_more_white, R.color.white)
        }

        view.findViewById<Toolbar>(R.id.reporter_all__toolbar).apply {
            // Clearing before inflating keeps the menu items from being added twice if the binder
            // runs again on the same view.
            menu.clear()
            inflateMenu(R.menu.reporter_item_menu)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                }
                true
            }
        }

        view.findViewById<Toolbar>(R.id.reporter_all__toolbar).title = ""


        // Polls the toolbar once a second to detect the overflow menu being opened
        val menuSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .map { view.findViewById<Toolbar>(R.id.reporter_all__toolbar).isOverflowMenuShowing }
                .distinctUntilChanged()
                .filter { isOverflow -> view.findViewById<Toolbar>(R.id.reporter_all__toolbar).isOverflowMenuShowing }

        // distinctUntilChanged followed by the filter emits only when the overflow turns from
        // hidden to shown. For polls false, true, true, false, true, the observer gets two events,
        // one for each opening.
        bind(menuSubscription, ReportersAllAnalyticsClick(view))


        // One shared Ref lets ReportersAllSpinnerObserver and ReportersAllDetailObserver read and replace the
        // same current ReporterId.
        val reporterData = Ref.ObjectRef<ReporterId>().apply {
            // If the intent has no such extra, the id falls back to 0.
            element = ReporterId(view.activity.intent.getIntExtra(reporterIndex, 0))
        }


        bind(view.state.reporters, ReportersAllSpinnerObserver(view, reporterData))


        val spinner = view.findViewById<AppCompatSpinner>(R.id.reporter_all_spinner)

        // The listener exists only while the observable is subscribed, and cancellation removes it
        // so the spinner no longer holds the emitter.
        val callback = observableEmitter<Reporter> { emitter ->
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                    // Any selected item that is not a Reporter throws, which ends this selection
                    // stream.
                    when (spinner.selectedItem) {
                        is Reporter -> emitter.onNext(spinner.selectedItem as Reporter)
                        else -> throw RuntimeException("not acceptable type")
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            emitter.setCancellation {
                spinner.onItemSelectedListener = null
            }
        }

        // Each selection first requests the detail load, then follows the state for that id alone.
        val reporterIndexSubscription = callback
                .map { it.id }.doOnNext { view.send(AppEvent.LoadReportersDetail(it)) }
                .switchMap(view.state::reporterDetail)


        // Because of switchMap, only the latest selection's detail stream reaches the observer,
        // and the previous one is unsubscribed.
        bind(reporterIndexSubscription, ReportersAllDetailObserver(view, reporterData))

        // skip(1) drops the first session value, so the observer reacts only to later session
        // changes.
        bind(view.state.distinctSession.skip(1), ReportersAllLoginObserver(view))

        bind(view.state.removeFromFavAll, ReportersAllFavouritesObserver(view))

        bind(view.state.addToFavAll) {
            // Entries in the addToFavAll map are sorted by state: errors here, successful values
            // below.
            val errors = it.filterValues { it is State.Error }
            if (errors.isNotEmpty()) {

                val error = errors.values.map { it as State.Error<PropError> }

                // Every error goes through handleAndResolveError, but only the first error's
                // resolved text is shown in the snackbar.
                error.forEach {
                    view.context.handleAndResolveError(it.value)
                }

                val firstError = error.first()
                view.findViewById<CoordinatorLayout>(R.id.reporter_all_linear_layout).showInfoSnackBar(view.context.handleAndResolveError(firstError.value))


                // Sending the failed keys back lets the state drop those entries, so the same
                // errors are not reported on the next emission.
                view.send(AppEvent.CleanAddToFav(errors.keys.toList()))
            }

            val values = it.filterValues { it is State.Value<AddToFavourites> }
            if (values.isNotEmpty()) {
                // Successful keys are cleaned the same way, and a single confirmation snackbar is
                // shown however many entries succeeded.
                view.send(AppEvent.CleanAddToFav(values.keys.toList()))
                view.activity.findViewById<CoordinatorLayout>(R.id.reporter_all_linear_layout).showInfoSnackBar(view.string(R.string.advert_add_to_fav))
            }
        }

        bind(view.state.updateReporter, ReportersAllUpdateResult(view))

        bind(view.state.removeReporter, ReportersAllRemoveResult(view))

    }

}
