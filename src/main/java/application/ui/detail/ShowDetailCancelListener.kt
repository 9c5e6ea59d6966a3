/*
 * Supplies a dialog cancel listener whose onCancel runs no statements.
 */
package application.ui.detail

import android.content.DialogInterface

class ShowDetailCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {

    }
}
