/*
 * Applies a chosen sort: pushes it into filterSort and records a "zoradit" analytics event in
 * filterTextEventCache, labelled with the name getName returns for the view's context.
 */
package application.ui.filter

import android.view.View
import application.common.AnalyticsEvent
import common.extensions.getName
import model.Sort

class FilterSortSelectionHandler(private val view: View) : Function1<Sort, Unit> {
    override fun invoke(item: Sort) {
        filterSort.onNext(item)

        filterTextEventCache.updateMapItem(
            "zoradit" to AnalyticsEvent("rozsireny-filter", "zoradit", item.getName(view.context))
        )
    }
}
