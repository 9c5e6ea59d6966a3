/*
 * Ignores dialog cancellation; the callback performs no action at all.
 */
package application.ui.discover

import android.content.DialogInterface

class NoOpCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) = Unit
}
