/*
 * Stores text for input in filterCache. Blank or whitespace-only text stores null instead of a
 * TextInput filter.
 */
package application.ui.filter

import model.FilterItem

class FilterTextSelectionHandler(private val input: String) : Function1<String, Unit> {
    override fun invoke(text: String) {
        filterCache.updateMapItem(
            input to text.takeIf { it.isNotBlank() }?.let { FilterItem.TextInput(input, it) }
        )
    }
}
