/*
 * Fills a view's current_sort spinner with all Sort constants, each rendered through
 * SortSpinnerItemFactory.
 */
package application.ui.filter

import android.view.View
import android.widget.Spinner
import common.extensions.SpinAdapter
import model.Sort
import sk.azet.nehnutelnosti.R

val SortSpinnerBinder: (View) -> Unit = {
    val sort = it.findViewById<Spinner>(R.id.current_sort)
    sort.adapter = SpinAdapter(sort.context, Sort.values().toList(), SortSpinnerItemFactory)
}
