/*
 * Click handler for a category row. It moves the walkthrough to the sub-category step with the
 * clicked item's id and name and with the spinner choice read from the shared reference at click
 * time.
 */
package application.ui

import android.view.View
import app.AppEvent
import application.send
import database.Categories
import kotlin.jvm.internal.Ref
import model.WlkState

internal class WlkSecondSubCategoryClick(val row: View, val spinnerSelectedItem: Ref.ObjectRef<Pair<Int, kotlin.String>>, val value: Categories.Model) : View.OnClickListener {

  override fun onClick(clickedView: View) {
    row.send(AppEvent.UpdateWlkState(WlkState.TypeAndSubCategory(spinnerSelectedItem.element, value.categoryID to value.name)))
  }
}
