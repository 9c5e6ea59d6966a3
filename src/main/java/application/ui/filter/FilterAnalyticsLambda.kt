/*
 * Receives a pair whose Unit half is ignored, sends each collected event to activity analytics,
 * then hands FilterLogEventsLambda to filterCache.value.
 */
package application.ui.filter

import android.view.View
import application.common.AnalyticsEvent
import common.extensions.activity
import common.extensions.logAnalytics
import common.value

/** Logs the collected analytics events, then the current filter values **/
internal class FilterAnalyticsLambda(val view: View) : (Pair<Map<String, AnalyticsEvent>, Unit>) -> Unit {

    override fun invoke(eventsAndUnit: Pair<Map<String, AnalyticsEvent>, Unit>) {

        // Map keys are ignored; only the values are logged.
        eventsAndUnit.first.values.forEach { analyticsEvent ->

            view.activity.logAnalytics(analyticsEvent.category, analyticsEvent.action, analyticsEvent.label)
        }

        filterCache.value(FilterLogEventsLambda(view))
    }
}
