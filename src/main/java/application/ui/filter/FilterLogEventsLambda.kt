/*
 * FilterAnalyticsLambda hands this to filterCache.value; each received map goes unchanged to the
 * view's logFilterValueEvents.
 */
package application.ui.filter

import android.view.View
import model.FilterItem

/** Logs the current filter values **/
internal class FilterLogEventsLambda(private val view: View) : (Map<String, model.FilterItem>) -> Unit {

    override fun invoke(map: Map<String, model.FilterItem>) {
        view.logFilterValueEvents(map)
    }
}
