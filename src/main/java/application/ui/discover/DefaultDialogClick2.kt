/*
 * Ignores every dialog button click; onClick returns Unit without effect.
 */
package application.ui.discover

import android.content.DialogInterface

class DefaultDialogClick2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
