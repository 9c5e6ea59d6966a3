/*
 * Stores the switch state for input in filterCache: a CheckBox filter when filterChange() returns
 * a value, otherwise null.
 */
package application.ui.filter

import model.FilterItem

class FilterSwitchSelectionHandler(private val input: String) : Function1<Boolean, Unit> {
    override fun invoke(isChecked: Boolean) {
        filterCache.updateMapItem(
            input to isChecked.filterChange()?.let { FilterItem.CheckBox(input, it) }
        )
    }
}
