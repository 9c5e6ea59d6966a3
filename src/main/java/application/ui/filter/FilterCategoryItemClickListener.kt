/*
 * On click, takes the current filter map once and hands it to FilterCategoryItemRemover, which
 * removes this category's chip and its value.
 */
package application.ui.filter

import android.view.View
import database.Categories
import model.FilterItem
import rx.Observable

class FilterCategoryItemClickListener(private val filter: Observable<Map<String, FilterItem>>,
                                      private val input: String,
                                      private val addedView: View,
                                      private val categoryItem: Categories.Model) : View.OnClickListener {

    override fun onClick(view: View) {
        // take(1) stops after the first map, so later emissions of the filter stream do not repeat
        // the removal.
        filter.take(1).subscribe(FilterCategoryItemRemover(input, addedView, categoryItem))
    }
}
