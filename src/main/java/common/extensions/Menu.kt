/*
 * Toolbar helpers that replace the menu with one resource and a single click handler, or run an
 * action on one item if it is present.
 */
package common.extensions

import android.view.MenuItem
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar

/**
 * Clearing first stops repeated calls from stacking items, and the listener always reports the
 * click as handled.
 */
fun Toolbar.menu(@MenuRes resource: Int, actions: (Int) -> Unit) {
    menu.clear()
    inflateMenu(resource)
    setOnMenuItemClickListener { item -> actions(item.itemId); true }
}

fun Toolbar.item(id: Int, action: (MenuItem) -> Unit): MenuItem? {
    return menu.findItem(id)?.also(action)
}
