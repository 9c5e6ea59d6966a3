/*
 * Acts on a back press in the walkthrough. It reads the walkthrough state once, finishes the
 * activity on Welcome and otherwise sends DecrementWlkState to step back.
 */
package application.ui

import android.view.View
import app.AppEvent
import application.send
import application.state
import common.extensions.activity
import model.WlkState

internal class WalkthroughBackBehaviour(
    private val view: View
) : () -> Unit  {

    override fun invoke() {
        view.state.wlkState.take(1).subscribe {
            when(it) {
                is WlkState.Welcome -> view.activity.finish()
                else -> view.send(AppEvent.DecrementWlkState)
            }
        }
    }
}
