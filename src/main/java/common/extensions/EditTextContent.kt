package common.extensions

import android.widget.EditText

/**
 * Call forms of EditText.content used by the dialogs.
 */
fun EditText.getContent(): String = content

fun EditText.setContent(value: String) {
    content = value
}
