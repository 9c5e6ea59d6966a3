/*
 * Hosts the type picker. The setup block inflates the picker layout, binds it with typePicker,
 * sets it as content, and passes up navigation and a white color to ToolbarActivity. Each resume
 * logs a screen view.
 */
package ui.filter

import common.extensions.logScreen
import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class TypePickerActivity : ToolbarActivity(
                {
                    val view = layoutInflater.inflate(R.layout.filter_type_picker, null)
                    view.typePicker()
                    setContentView(view)
                },
                Navigation.up,
                R.color.white) {
    override fun onResume() {
        super.onResume()
        logScreen("obrazovka typ transakcie")
    }
}
