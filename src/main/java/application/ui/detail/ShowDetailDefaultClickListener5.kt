package application.ui.detail

import android.content.DialogInterface

/**
 * Does nothing on click; the dialog still closes as usual.
 */
class ShowDetailDefaultClickListener5 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
