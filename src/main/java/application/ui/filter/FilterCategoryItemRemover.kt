/*
 * Removes one selected category: its chip leaves the category flexbox and the remaining category
 * values are written back to filterCache under the input key.
 */
package application.ui.filter

import android.view.View
import com.google.android.flexbox.FlexboxLayout
import common.extensions.activity
import database.Categories
import model.FilterItem
import rx.functions.Action1
import sk.azet.nehnutelnosti.R

class FilterCategoryItemRemover(private val input: String,
                                private val addedView: View,
                                private val categoryItem: Categories.Model)
        : Action1<Map<String, FilterItem>> {

    override fun call(lastFilter: Map<String, FilterItem>) {
        // The safe cast gives null when the key is missing or holds another FilterItem type, and
        // that case is treated as an empty list.
        val categoryFilter = lastFilter[input] as? FilterItem.Category
        // keep every selected category except the one shown by the removed view
        val categoryFilterValues = (categoryFilter?.value ?: emptyList()).filterNot { it.second == categoryItem.categoryID }
        addedView.activity.findViewById<FlexboxLayout>(R.id.filter_category_flexbox).removeView(addedView)
        // With no categories left, null is passed for the key instead of an empty Category; e.g.
        // value pairs whose second parts are 3 and 7, removing ID 7, leave a Category holding only
        // the pair for 3.
        updateMapItem(filterCache, input to if (categoryFilterValues.isNotEmpty()) FilterItem.Category(input, categoryFilterValues) else null)
    }
}
