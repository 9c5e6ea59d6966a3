/*
 * Dialog button listener that does nothing on any click, whichever button index arrives.
 */
package application.ui.discover

import android.content.DialogInterface

class EmptyDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
