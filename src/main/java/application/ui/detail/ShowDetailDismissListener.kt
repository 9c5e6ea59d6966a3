/*
 * Supplies a dialog dismiss listener whose onDismiss runs no statements.
 */
package application.ui.detail

import android.content.DialogInterface

class ShowDetailDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {

    }
}
