/*
 * A no-op view action for places that require a (View) -> Unit but need nothing done.
 */
package application.ui.filter

import android.view.View

object FilterEmptyViewAction: (View) -> Unit {
    override fun invoke(view: View) { }
}
