/*
 * Callback for the empty-state view that leaves the given view unchanged.
 */
package application.ui.reporters

import android.view.View

object ReportersAllEmptyItem : (View) -> Unit {

    override fun invoke(emptyView: View) {
    }

}
