/*
 * Click handler that requests more adverts sized to the activity's image dimensions; the same
 * request is sent again on every click.
 */
package application.ui.discover

import android.view.View
import app.AppEvent
import application.send
import com.google.android.material.snackbar.Snackbar
import common.extensions.activity
import common.extensions.imageDimensions

class LoadMoreSnackBarClickListener(private val snackBar: Snackbar, private val row: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        row.send(AppEvent.LoadMoreAdverts(row.activity.imageDimensions))
    }
}
