/*
 * Pager adapter for three fixed walkthrough pages: each position inflates its own layout, runs its
 * binding extension and attaches the view to the pager, returning that view as the page key.
 */
package application.ui

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import common.extensions.inflate
import sk.azet.nehnutelnosti.R

internal class WalkthroughAdapter : PagerAdapter() {
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val v = when(position) {
            0 ->  container.inflate(R.layout.wlk_welcome).also { it.wlkFirst() }
            1 -> container.inflate(R.layout.wlk_category).also { it.wlkSecond() }
            2 -> container.inflate(R.layout.wlk_location).also { it.wlkThird() }
            else -> {
                throw IllegalStateException("No page at position $position")
            }
        }
        container.addView(v)
        return v
    }

    /**
     * The key returned by instantiateItem is the view itself, so identity equality matches pages.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Must match the positions handled in instantiateItem; a larger count would reach the throwing
     * branch.
     */
    override fun getCount(): Int = 3

}
