/*
 * Wraps one FilterItem; as a data class, wrappers are equal when their items are.
 */
package app

import model.FilterItem

data class FilterItemWrapper(val filterItem: FilterItem)
