/*
 * Backs a ViewPager with one page per entry of photos, loading each entry into the page's image
 * and passing the tapped page's position to onClick. The inflated view is both added to the
 * container and returned as the page key, so destroyItem removes that same view and
 * isViewFromObject matches it by identity.
 */
package common.custom

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import common.extensions.load
import sk.azet.nehnutelnosti.R

/**
 * Pages of plain images: photoResource holds an ImageView R.id.photo.
 */
class PhotosAdapter(
    val context : Context,
    val photos: List<String>,
    val photoResource: Int,
    val onClick: (Int) -> Unit = {}
): PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without attaching, so the addView call below adds it exactly once.
        val view = inflater.inflate(photoResource, container, false)

        view.findViewById<ImageView>(R.id.photo).load(photos[position])

        view.setOnClickListener {
            onClick.invoke(position)
        }

        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount() = photos.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj
}
