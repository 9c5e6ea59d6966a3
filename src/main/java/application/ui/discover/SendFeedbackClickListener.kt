/*
 * On click, sends a SendFeedback event whose subject is the feedback_subject_report string, read
 * through the view.
 */
package application.ui.discover

import android.view.View
import app.AppEvent
import application.send
import common.extensions.string
import sk.azet.nehnutelnosti.R

class SendFeedbackClickListener(private val view: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.send(AppEvent.SendFeedback(view.string(R.string.feedback_subject_report)))
    }
}
