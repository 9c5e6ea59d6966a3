/*
 * Applies a spinner choice for one filter input. Empty stores null for the input in filterCache,
 * and Item stores a Select filter with the value's valID.
 */
package application.ui.filter

import application.common.AdvSearchTracking
import application.common.AnalyticsEvent
import model.FilterItem

class FilterSpinnerSelectionHandler(private val input: String) : Function1<SpinnerItem, Unit> {
    override fun invoke(item: SpinnerItem) {
        when (item) {
            is SpinnerItem.Empty -> {
                filterCache.updateMapItem(input to null)

                // Inputs absent from PARAM_ACTION_MAP get no analytics update. The event key is
                // the mapped action, not the input.
                AdvSearchTracking.PARAM_ACTION_MAP[input]?.let {
                    filterTextEventCache.updateMapItem(it to null)
                }
            }

            is SpinnerItem.Item -> {
                filterCache.updateMapItem(input to FilterItem.Select(input, item.data.valID))

                AdvSearchTracking.PARAM_ACTION_MAP[input]?.let {
                    // The event is labelled with the chosen value's name.
                    filterTextEventCache.updateMapItem(it to AnalyticsEvent("rozsireny-filter", it, item.data.name))
                }
            }
        }
    }
}
