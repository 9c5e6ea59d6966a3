/*
 * Item binder that leaves the view it receives unchanged, for items that bind no data.
 */
package application.ui.discover

import android.view.View

object EmptyItemBinder : (View) -> Unit {
    override fun invoke(view: View) {
    }
}
