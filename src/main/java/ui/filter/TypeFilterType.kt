/*
 * Models one picker row: either the catch-all option or one concrete parameter value.
 */
package ui.filter

import database.ParameterValues

sealed class TypeFilterType {
    object All : TypeFilterType()

    data class TypeItem(val type: ParameterValues.Model) : TypeFilterType()
}
