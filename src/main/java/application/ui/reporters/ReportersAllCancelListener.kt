/*
 * Dialog cancel listener that only logs an analytics event through the activity of the stored
 * view.
 */
package application.ui.reporters

import android.content.DialogInterface
import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics

class ReportersAllCancelListener(val view: View) : DialogInterface.OnCancelListener {

    override fun onCancel(di: DialogInterface) {
        view.activity.logAnalytics("hladania", "vsetky_moznosti_hladania", "zrusit")
    }

}
