/*
 * Binds the sort header. It first moves the spinner to the position of the current filterSort
 * value. It then routes user selections to FilterSortSelectionHandler, which pushes them back into
 * filterSort and records analytics.
 */
package application.ui.filter

import android.view.View
import android.widget.Spinner
import common.extensions.getPosition
import common.observableEmitter
import common.rx.BindFunction
import model.Sort
import sk.azet.nehnutelnosti.R

object SortHeaderBinder : Function2<View, BindFunction, Unit> {
    override fun invoke(view: View, bind: BindFunction) {
        // Because of take(1), this subscription applies only the first value, so later filterSort
        // changes do not move the spinner here.
        filterSort.take(1).subscribe { view.applySortSelection(it) }

        // The first selection is the one set programmatically above, so it is skipped
        bind(
            observableEmitter<Sort> {
                FilterSortSelectionObservable(
                    view.findViewById<Spinner>(
                        R.id.current_sort
                    )
                )(it)
            }.skip(1), FilterSortSelectionHandler(view)
        )
    }

    private fun View.applySortSelection(item: Sort) {
        findViewById<Spinner>(R.id.current_sort).setSelection(item.getPosition())
    }
}
