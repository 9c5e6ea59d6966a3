/*
 * Validates the reporter form for a new saved search and, if it passes, sends
 * AddReporterWithFilter with the filter, stores the email, logs analytics and closes the activity.
 * FilterSubmitLambda subscribes it to one value of the reporter cache. When validation fails, it
 * scrolls the filter list to the top and emits on validControl instead.
 */
package application.ui.filter

import android.view.View
import app.AppEvent
import application.io
import application.send
import common.extensions.activity
import common.extensions.isEmailCorrect
import common.extensions.logAnalytics
import common.support.RecyclerListView
import model.FilterItem
import rx.functions.Action1
import rx.subjects.BehaviorSubject
import sk.azet.nehnutelnosti.R
import kotlin.Unit

internal class FilterAddReporterAction(val view: View,
                                       val filter: Map<String, FilterItem>,
                                       val validControl: BehaviorSubject<Unit>) : Action1<FilterReporterInfo?> {
    override fun call(reporterInfo: FilterReporterInfo?) {

        // Elvis binds tighter than && and ||, so the error is (info or name missing or blank) ||
        // ((email missing or malformed) && emailEnabled). For example, a valid name with a null
        // email and emailEnabled false passes.
        val anyError = reporterInfo?.name?.isNullOrBlank() ?: true
                || (reporterInfo?.email?.let {
            !it.isEmailCorrect()
        } ?: true && reporterInfo?.emailEnabled ?: false)

        if (reporterInfo != null && !anyError) {

            view.send(AppEvent.AddReporterWithFilter(name = reporterInfo.name.orEmpty(),
                    email = reporterInfo.email,
                    filter = filter,
                    pushEnable = reporterInfo.pushEnabled,
                    emailEnable = reporterInfo.emailEnabled,
                    emailFrequency = reporterInfo.emailFrequency))

            reporterInfo.email?.let {
                view.io.saveReportersEmail(it)
            }

            view.activity.logAnalytics("hladania", "pridat_hladanie", "ulozit")
            view.activity.finish()

        } else {

            view.findViewById<RecyclerListView>(R.id.filter_recycler).smoothScrollToPosition(0)
            validControl.onNext(Unit)
        }
    }
}
