/*
 * On click, reads the current filter map once and passes it to FilterLocalityItemRemover to remove
 * this locality's chip and its value ID.
 */
package application.ui.filter

import android.view.View
import database.ParameterValues
import model.FilterItem
import rx.Observable

class FilterLocalityItemClickListener(private val filter: Observable<Map<String, FilterItem>>,
                                      private val input: String,
                                      private val addedView: View,
                                      private val locationFromDb: ParameterValues.Model) : View.OnClickListener {

    override fun onClick(view: View) {
        // take(1) limits the removal to a single map, so later emissions of the filter stream do
        // not repeat it.
        filter.take(1).subscribe(FilterLocalityItemRemover(input, addedView, locationFromDb))
    }
}
