/*
 * Builders for ListItem values that fill unset callbacks with no-ops.
 */
package common.support

import android.view.View
import androidx.annotation.LayoutRes

import common.rx.BindFunction

fun showAs(@LayoutRes layoutId: Int, show: View.() -> Unit) =
    ListItem(layoutId, show, { _, _ -> }, null)

/**
 * The argument order differs from ListItem: binder becomes show and bind becomes attached.
 */
fun showAs(
    @LayoutRes layoutId: Int,
    data: Any? = null,
    bind: View.(BindFunction) -> Unit = { },
    binder: View.() -> Unit = { }
) = ListItem(layoutId, binder, bind, data)
