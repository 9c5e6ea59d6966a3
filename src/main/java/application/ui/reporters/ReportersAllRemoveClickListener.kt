/*
 * Dialog button listener for removing a reporter. It logs an analytics event, then sends a
 * RemoveReporter event carrying the reporter id from the stored detail.
 */
package application.ui.reporters

import android.content.DialogInterface
import android.view.View
import app.AppEvent
import application.send
import common.extensions.activity
import common.extensions.logAnalytics
import model.advertisements.ReporterDetail

class ReportersAllRemoveClickListener(val view: View,
                                      val detail: ReporterDetail) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        view.activity.logAnalytics("hladania", "vsetky_moznosti_hladania", "vymazat")
        view.send(AppEvent.RemoveReporter(detail.data.reporterId))
    }

}
