package common.extensions

import android.view.View

import navigation.ToolbarActivity

/**
 * Call form of View.activity used across the screens.
 */
fun View.getActivity(): ToolbarActivity = activity
