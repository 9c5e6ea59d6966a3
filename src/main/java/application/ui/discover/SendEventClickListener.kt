/*
 * Click listener that sends a fixed AppEvent through the given view, whichever view was clicked.
 */
package application.ui.discover

import android.view.View
import app.AppEvent
import application.send

class SendEventClickListener(private val view: View, private val event: AppEvent) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.send(event)
    }
}
