/*
 * Forwards sorts from an Rx stream to the app event channel.
 */
package application.ui.filter

import android.view.View
import app.AppEvent
import application.send
import model.Sort
import rx.functions.Action1

/** Sends the chosen sort via [AppEvent.UpdateSort] **/
class FilterSortAction(val view: View) : Action1<Sort?> {

    override fun call(sort: Sort?) {
        // A null sort sends nothing.
        sort?.let { view.send(AppEvent.UpdateSort(it)) }
    }
}
