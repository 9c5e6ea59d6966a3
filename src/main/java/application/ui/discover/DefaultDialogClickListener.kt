/*
 * Dialog button listener whose onClick ignores every dialog and button index it receives.
 */
package application.ui.discover

import android.content.DialogInterface

class DefaultDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
