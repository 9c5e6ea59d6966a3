/*
 * Marks the reporter email and name fields with error messages when their input fails a check, and
 * runs as a function of Unit so it can be fired from a stream of Unit events. Each check looks up
 * its views again from the held root view.
 */
package application.ui.filter

import android.view.View
import android.widget.Switch
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout
import common.extensions.content
import common.extensions.isEmailCorrect
import common.extensions.string
import sk.azet.nehnutelnosti.R

class FilterAgentInfoEmailValidator(private val view: View) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        val agentEmail = view.findViewById<AppCompatEditText>(R.id.filter_reporter_email_edittext)
        // The email error is raised only while the email switch is checked, so a malformed address
        // with the switch off is accepted.
        if (!agentEmail.content.isEmailCorrect() && view.findViewById<Switch>(R.id.filter_reporter_switch_email).isChecked) {
            view.findViewById<TextInputLayout>(R.id.filter_reporter_email_layout).setErrorEnabled(true)
            view.findViewById<TextInputLayout>(R.id.filter_reporter_email_layout).error = view.string(R.string.filter_error_email)
        }

        val agentName = view.findViewById<AppCompatEditText>(R.id.filter_reporter_name_edittext)
        // The name check does not depend on any switch, so a blank or whitespace-only name always
        // gets the error.
        if (agentName.content.isBlank()) {
            view.findViewById<TextInputLayout>(R.id.filter_reporter_name_layout).setErrorEnabled(true)
            view.findViewById<TextInputLayout>(R.id.filter_reporter_name_layout).error = view.string(R.string.filter_error_name)
        }
    }
}
