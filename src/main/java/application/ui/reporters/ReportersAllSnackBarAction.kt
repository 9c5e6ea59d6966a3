/*
 * Snackbar action listener that, on click, sends LoadMoreReportersDetail for the detail's reporter
 * id through the stored view.
 */
package application.ui.reporters

import android.view.View
import app.AppEvent
import application.send
import com.google.android.material.snackbar.Snackbar
import model.advertisements.ReporterDetail

class ReportersAllSnackBarAction(
        val snackbar: Snackbar,
        val whenAttachedView: View,
        val detail: ReporterDetail) : View.OnClickListener {

    override fun onClick(view: View) {
        whenAttachedView.send(AppEvent.LoadMoreReportersDetail(detail.data.reporterId))
    }

}
