/*
 * Supplies the dashboard's four fixed pager pages. instantiateItem inflates a page's layout, binds
 * it with that page's View extension function, adds it to the container and returns the view as
 * the page key. This lets isViewFromObject use identity comparison and lets destroyItem remove the
 * same view.
 */
package application.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import application.ui.discover.discover
import application.ui.reporters.search
import common.extensions.inflate
import sk.azet.nehnutelnosti.R
import ui.profile.profile

class DashboardTabAdapter(val activity: Activity) : PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Positions 0–3 must match getCount, and any other position throws.
        return when (position){
            0 -> container.inflate(R.layout.discover).also(View::discover)
            1 -> container.inflate(R.layout.favorites).also(View::favorites)
            2 -> container.inflate(R.layout.reporters).also(View::search)
            3 -> container.inflate(R.layout.profile_wrapper).also(View::profile)
            else -> throw RuntimeException("No more pages here in ${this::class.java.simpleName}")
        }.also(container::addView)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * This must equal the number of branches in instantiateItem.
     */
    override fun getCount() = 4
}
