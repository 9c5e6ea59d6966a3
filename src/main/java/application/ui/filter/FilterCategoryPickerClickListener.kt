/*
 * Opens the category picker for the given input key, using the filter starter, when the picker
 * view is clicked.
 */
package application.ui.filter

import android.view.View

class FilterCategoryPickerClickListener(private val addedView: View,
                                        private val input: String)
    : View.OnClickListener {

    override fun onClick(v: View?) {
        addedView.context.startFilterCategoryPicker(input, CategoryPickerStarters.filter)
    }
}
