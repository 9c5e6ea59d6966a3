/*
 * On the keyboard's done action, clears focus from the to field and hides the keyboard, so any
 * focus-change listener on that field sees focus loss.
 */
package application.ui.filter

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import common.extensions.activity
import common.extensions.hideKeyboard
import sk.azet.nehnutelnosti.R

internal class FilterNumberToEditorActionListener(private val view: View): TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).clearFocus()
            view.activity.hideKeyboard()
        }

        // Every action is reported as handled, not only done.
        return true
    }
}
