/*
 * Applies the same validation as the add flow, but on success sends UpdateReporter for the
 * existing reporter id and closes the activity, without saving the email. Failure scrolls the
 * filter list to position 0 and emits on validControl.
 */
package application.ui.filter

import android.view.View
import app.AppEvent
import application.send
import common.extensions.activity
import common.extensions.isEmailCorrect
import common.extensions.logAnalytics
import common.support.RecyclerListView
import model.FilterContent
import model.FilterItem
import rx.functions.Action1
import rx.subjects.BehaviorSubject
import sk.azet.nehnutelnosti.R
import kotlin.Unit

internal class FilterUpdateReporterAction(val view: View,
                                          val content: FilterContent,
                                          val filter: Map<String, FilterItem>,
                                          val validControl: BehaviorSubject<Unit>) : Action1<FilterReporterInfo?> {

    override fun call(reporterInfo: FilterReporterInfo?) {

        // Parsed as (name missing or blank) || ((email missing or invalid) && emailEnabled). A
        // null reporterInfo counts as an error.
        val anyError = reporterInfo?.name?.isNullOrBlank() ?: true
                || (reporterInfo?.email?.let { !it.isEmailCorrect() } ?: true && reporterInfo?.emailEnabled ?: false)

        if (reporterInfo != null && !anyError) {

            // The cast assumes content is UpdateReporter, which holds when FilterSubmitLambda
            // creates this action from that branch.
            view.send(AppEvent.UpdateReporter(name = reporterInfo.name.orEmpty(),
                    email = reporterInfo.email,
                    reporterId = (content as FilterContent.UpdateReporter).reporterId,
                    filter = filter,
                    pushEnable = reporterInfo.pushEnabled,
                    emailEnable = reporterInfo.emailEnabled,
                    emailFrequency = reporterInfo.emailFrequency))

            view.activity.logAnalytics("hladania", "upravit_hladanie", "ulozit")
            view.activity.finish()

        } else {

            view.findViewById<RecyclerListView>(R.id.filter_recycler).smoothScrollToPosition(0)
            validControl.onNext(Unit)
        }
    }
}
