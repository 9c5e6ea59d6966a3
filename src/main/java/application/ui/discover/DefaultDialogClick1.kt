/*
 * Dialog click listener that does nothing, whichever button is pressed.
 */
package application.ui.discover

import android.content.DialogInterface

class DefaultDialogClick1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
