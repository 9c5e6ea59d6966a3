/*
 * Closed choice between a titled placeholder entry and one carrying parameter data.
 */
package application.ui.filter

import database.ParameterValues

sealed class SpinnerItem {

    data class Empty(val title: String) : SpinnerItem()
    data class Item(val data: ParameterValues.Model) : SpinnerItem()

}
