package common.support

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The floating action button of the saved-searches tab.
 */
class MovableFabSingle(context: Context, attributeSet: AttributeSet) :
    FloatingActionButton(context, attributeSet)
