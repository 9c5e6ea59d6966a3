/*
 * Acts on a submitted filter map according to the screen's content mode. The two filter modes send
 * UpdateFilter and close, while the reporter modes pass one reporter-cache value to the add or
 * update action. Last, lastLocation is set from the location entry.
 */
package application.ui.filter

import android.view.View
import app.AppEvent
import application.send
import application.ui.discover.lastLocation
import application.ui.discover.slovakiaID
import common.extensions.activity
import common.extensions.imageDimensions
import common.extensions.logAnalytics
import common.extensions.noFilterParameterDialog
import model.FilterContent
import model.FilterItem
import rx.subjects.BehaviorSubject

/** Submits the filter according to [FilterContent] and updates the last location **/
internal class FilterSubmitLambda(val content: FilterContent,
                                  val view: View,
                                  val reporterCache: BehaviorSubject<FilterReporterInfo>,
                                  val validControl: BehaviorSubject<Unit>) : (Map<String, FilterItem>) -> Unit {

    override fun invoke(filterMapWithValues: Map<String, FilterItem>) {

        when (content) {

            is FilterContent.Discovery -> {

                view.send(AppEvent.UpdateFilter(filterMapWithValues, view.activity.imageDimensions))
                view.activity.logAnalytics("rozsireny-filter", "zobrazit", "default")
                // finish() does not return from invoke, so lastLocation below is still updated.
                view.activity.finish()
            }

            is FilterContent.NoAnimation -> {

                view.send(AppEvent.UpdateFilter(filterMapWithValues, view.activity.imageDimensions))
                view.activity.finish()
            }

            is FilterContent.AddReporter -> {

                // An empty map opens noFilterParameterDialog instead. The activity stays open, and
                // the action closes it only on valid input.
                if (filterMapWithValues.isNotEmpty())
                    reporterCache.take(1).subscribe(FilterAddReporterAction(view, filterMapWithValues, validControl))
                else
                    view.noFilterParameterDialog()
            }

            is FilterContent.UpdateReporter -> {

                if (filterMapWithValues.isNotEmpty())
                    reporterCache.take(1).subscribe(FilterUpdateReporterAction(view, content, filterMapWithValues, validControl))
                else
                    view.noFilterParameterDialog()
            }
        }

        // as? turns a missing or differently typed entry into null.
        val location = filterMapWithValues["location"] as? FilterItem.Location

        // Example: no location entry, or a null valID, publishes slovakiaID paired with true.
        lastLocation.onNext(location?.valID?.let { it to true }
                ?: slovakiaID to true) //If empty location => select slovakiaID
    }
}
