/*
 * Spinner helpers that install the list adapters and read back the selected item as a typed value.
 */
package common.extensions

import android.view.View
import android.widget.Spinner

/**
 * Throws RuntimeException when nothing is selected or when the selection is not a T. Reified T
 * lets the is-check test the real type.
 */
inline fun <reified T> Spinner.getItem(): T = selectedItem.takeIf { it is T } as? T ?: throw RuntimeException("not acceptable type")

fun <T> Spinner.setup(items: List<T>, transform: (T) -> ((Int) -> View) -> View, transformDropDown: (T) -> ((Int) -> View) -> View) {
    adapter = SpinAdapterWithDropdown(context, items, transform, transformDropDown)
}

fun <T> Spinner.setup(items: List<T>, transform: (T) -> ((Int) -> View) -> View) {
    adapter = SpinAdapter(context, items, transform)
}
