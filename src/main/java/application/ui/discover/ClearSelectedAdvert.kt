/*
 * Ignores the filter map and clears the selected pin by emitting null.
 */
package application.ui.discover

import model.FilterItem

internal object ClearSelectedAdvert : (Map<String, FilterItem>) -> Unit {
    override fun invoke(it: Map<String, FilterItem>) {
        selectedAdvert.onNext(null)
    }
}
