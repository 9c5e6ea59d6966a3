/*
 * Forwards each filter map unchanged to the app as a histogram load request through view.send.
 */
package application.ui.filter

import android.view.View
import app.AppEvent
import application.send
import model.FilterItem

internal class FilterLoadHistogramLambda(val view: View) : (Map<String, FilterItem>) -> Unit {

    override fun invoke(filterMapWithValues: Map<String, FilterItem>) {
        view.send(AppEvent.LoadHistogramWithFilter(filterMapWithValues))
    }
}
