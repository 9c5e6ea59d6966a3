package common.extensions

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

/**
 * The show listener of Context.dialog for dialogs built elsewhere: sizes and colours the buttons
 * once the dialog is shown. A null value leaves that button as it is.
 */
class ContextDialogOnShowListener(
    private val positiveTextSize: Float? = null,
    private val positiveTextColor: Int? = null,
    private val negativeTextSize: Float? = null,
    private val negativeTextColor: Int? = null,
    private val neutralTextSize: Float? = null,
    private val neutralTextColor: Int? = null,
    private val dialog: AlertDialog
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface?) {
        positiveTextSize?.let { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.textSize = it }
        positiveTextColor?.let { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(it) }

        negativeTextSize?.let { dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.textSize = it }
        negativeTextColor?.let { dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(it) }

        neutralTextSize?.let { dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.textSize = it }
        neutralTextColor?.let { dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(it) }
    }
}
