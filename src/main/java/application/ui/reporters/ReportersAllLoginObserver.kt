/*
 * Finishes the hosting activity on every login state update, null included, without looking at the
 * state.
 */
package application.ui.reporters

import android.view.View
import api.PropError
import common.extensions.activity
import functional.State
import login.LoginType

class ReportersAllLoginObserver(private val view: View) : (State<PropError, LoginType>?) -> Unit {
    override fun invoke(p1: State<PropError, LoginType>?) {
        view.activity.finish()
    }
}
