/*
 * Ignores dialog dismissal; the callback has an empty body.
 */
package application.ui.discover

import android.content.DialogInterface

class NoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) = Unit
}
