package application

import android.view.View

/**
 * Call forms of View.state and View.io used across the screens.
 */
fun View.getState(): App = state

fun View.getIo(): IO = io
