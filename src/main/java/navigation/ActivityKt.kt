/*
 * Inflates a layout without a parent, configures its root through viewLogic, then sets it as
 * content.
 */
@file:JvmName("ActivityKt")

package navigation

import android.app.Activity
import android.view.View

fun Activity.contentView(layout: Int, viewLogic: View.() -> Unit) = setContentView(layoutInflater.inflate(layout, null).apply(viewLogic))
