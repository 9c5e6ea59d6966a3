/*
 * Dialog button listener with an empty handler, for buttons that need no action of their own.
 */
package application.ui.reporters

import android.content.DialogInterface

class ReportersAllDialogNoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
    }

}
