/*
 * Click handler for a sub-category row. It moves the walkthrough to the location step with the
 * spinner's current choice, the category taken from the current state, and the clicked item's id
 * and name.
 */
package application.ui

import android.view.View
import app.AppEvent
import application.send
import database.Categories
import kotlin.jvm.internal.Ref
import model.WlkState

internal class WlkSecondLocationClick(val row: View, val spinnerSelectedItem: Ref.ObjectRef<Pair<Int, kotlin.String>>, val state: WlkState, val item: Categories.Model) : View.OnClickListener {
  override fun onClick(clickedView: View) {
    // The cast throws if the state is not TypeAndSubCategory. The spinner choice is read at click
    // time, not when the handler is built.
    row.send(AppEvent.UpdateWlkState(WlkState.Location(spinnerSelectedItem.element,
                                                   (state as WlkState.TypeAndSubCategory).category,
                                                   item.categoryID to item.name)))
  }
}
