/*
 * Given a layout-to-view function, builds the spinner item layout and hands it with the Sort to
 * sort.
 */
package application.ui.filter

import android.view.View
import model.Sort
import sk.azet.nehnutelnosti.R

class SortSpinnerItemView(private val item: Sort) : (@ParameterName("create") (layout: Int) -> View) -> View {
    override fun invoke(create: (layout: Int) -> View): View = sort(create(R.layout.filter_select_spinner_item), item)
}
