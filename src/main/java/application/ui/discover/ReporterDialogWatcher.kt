/*
 * Re-checks the reporter dialog's form each time it is invoked. The e-mail switch controls both
 * the e-mail field and the frequency selector, and the positive button is enabled only when the
 * input passes validation.
 */
package application.ui.discover

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import common.extensions.beVisibleIf
import common.extensions.content
import common.extensions.isEmailCorrect
import sk.azet.nehnutelnosti.R

class ReporterDialogWatcher(private val view: View, private val dialog: AlertDialog) : (Any?) -> Unit {

    /**
     * The result argument is never read, so any change notification triggers a full re-check of
     * every control.
     */
    override fun invoke(result: Any?) {

        // Disabling the field leaves its text in place; it just cannot be edited while the switch
        // is off.
        view.findViewById<EditText>(R.id.reporter_edittext_email).isEnabled =
                view.findViewById<Switch>(R.id.reporter_switch_email).isChecked

        // The frequency choice is shown only while e-mail reporting is on.
        view.findViewById<FrameLayout>(R.id.frequency_select_container).beVisibleIf(
                view.findViewById<Switch>(R.id.reporter_switch_email).isChecked
        )

        // A name is required; the e-mail only has to be valid when e-mail reporting is switched on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                view.findViewById<EditText>(R.id.reporter_edittext_name).content.isNotBlank() &&
                        (view.findViewById<EditText>(R.id.reporter_edittext_email).content.isEmailCorrect() ||
                                !view.findViewById<Switch>(R.id.reporter_switch_email).isChecked)
    }
}
