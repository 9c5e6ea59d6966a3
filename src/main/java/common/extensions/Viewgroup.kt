/*
 * ViewGroup helpers for inflating layouts, listing children and showing only chosen children.
 */
package common.extensions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * attachToRoot is false: the parent only supplies layout params, and the caller must add the view
 * itself.
 */
fun ViewGroup.inflate(@LayoutRes id: Int, parent: ViewGroup = this): View = LayoutInflater.from(context).inflate(id, parent, false)

/**
 * Any child whose id is not in ids is passed false, including children without an id.
 */
fun ViewGroup.keepVisibleOnly(vararg ids: Int) {
    children.forEach {
        it.beVisibleIf(ids.contains(it.id))
    }
}

/**
 * No parent is used here, so the XML root's layout params are lost; func runs before addView.
 */
fun ViewGroup.inflateAndAddView(@LayoutRes layout: Int, func: View.() -> Unit) {
    View.inflate(context, layout, null).apply {
        func()
        addView(this)
    }
}


/**
 * Builds a new list on each access.
 */
val ViewGroup.children: List<View>
    get() = (0 until childCount).map(::getChildAt)
