/*
 * Watches the database-version state and asks the app to load the current version when no state
 * exists yet.
 */
package application.ui.discover

import android.view.View
import api.PropError
import app.AppEvent
import application.send
import functional.State
import unnamed.VersionDB

internal class ActualVersionLoader(private val view: View) : (State<out PropError, VersionDB>?) -> Unit {
    override fun invoke(state: State<out PropError, VersionDB>?) {

        // Only null triggers the load; any non-null state, an error included, sends nothing.
        if (state == null) {
            view.send(AppEvent.LoadActualVersionOfDB)
        }
    }
}
