/*
 * Hosts the category picker: it inflates the layout, wires it through filterCategory, titles the
 * toolbar from a string resource, and logs a screen view on each resume.
 */
package application.ui.filter

import androidx.appcompat.widget.Toolbar
import common.extensions.logScreen
import common.extensions.string
import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class FilterCategoryPicker : ToolbarActivity({
    val root = layoutInflater.inflate(R.layout.filter_category_picker, null)
    root.filterCategory()
    setContentView(root)
    findViewById<Toolbar>(R.id.toolbar).setTitle(string(R.string.category_picker_choose))
}, Navigation.up, R.color.white) {
    override fun onResume() {
        super.onResume()
        logScreen("obrazovka kategória")
    }

}
