/*
 * Maps each Sort to a builder that needs a layout-to-view function.
 */
package application.ui.filter

import android.view.View
import model.Sort

val SortSpinnerItemFactory: (item: Sort) -> ((create: (layout: Int) -> View) -> View) =
        { item -> SortSpinnerItemView(item) }
