/*
 * Another dialog button listener with an empty click handler.
 */
package application.ui.reporters

import android.content.DialogInterface

class ReportersAllNoOpClickListener2 : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
    }
}
