/*
 * Recomputes the reporter dialog's widget states from the email switch and the email field. It
 * takes an ignored argument so it can serve as a generic callback. The email field is editable,
 * and the frequency selector is visible, only while the switch is on.
 */
package application.ui.reporters

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import common.extensions.beVisibleIf
import common.extensions.content
import common.extensions.isEmailCorrect
import sk.azet.nehnutelnosti.R

class ReportersAllDialogStateUpdater(private val contentView: View,
                                     private val dialog: AlertDialog,
                                     private val view: View) : (Any?) -> Unit {

    override fun invoke(_nothing: Any?) {
        contentView.findViewById<EditText>(R.id.reporter_edittext_email).
                isEnabled = contentView.findViewById<Switch>(R.id.reporter_switch_email).isChecked
        contentView.findViewById<FrameLayout>(R.id.frequency_select_container).beVisibleIf(
                contentView.findViewById<Switch>(R.id.reporter_switch_email).isChecked)
        // The positive button is enabled when the switch is off, or when it is on and the field
        // passes isEmailCorrect. For example, the switch on with an invalid address disables it.
        // getButton only returns the button once the dialog has been shown, so this must run after
        // show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled =
                contentView.findViewById<EditText>(R.id.reporter_edittext_email).
                        content.isEmailCorrect() ||
                !contentView.findViewById<Switch>(R.id.reporter_switch_email).isChecked
    }

}
