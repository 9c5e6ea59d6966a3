/*
 * Accepts any dialog click and performs no action in response.
 */
package application.ui.discover

import android.content.DialogInterface

class DefaultDialogClick3 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
