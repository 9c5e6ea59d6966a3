/*
 * Dismiss listener with an empty body, for callers that require a listener but take no action on
 * dismissal.
 */
package application.ui.reporters

import android.content.DialogInterface

class ReportersAllDismissListener : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface?) {
    }

}
