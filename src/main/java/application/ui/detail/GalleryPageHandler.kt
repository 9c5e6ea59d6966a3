package application.ui.detail

import android.view.View
import androidx.viewpager.widget.ViewPager
import sk.azet.nehnutelnosti.R

/**
 * Calls gallery pager with given position to swipe image to.
 */
internal class GalleryPageHandler(private val view: View) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // ViewPager clamps an out-of-range position to the valid pages.
        view.findViewById<ViewPager>(R.id.advert_detail_gallery).setCurrentItem(position)
    }
}
