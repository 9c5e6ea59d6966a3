/*
 * Supplies a ViewPager with one zoomable photo page per string in photos. Each page inflates
 * photoResource and loads its string into the PhotoView. Pages are added to the container when
 * instantiated and removed when destroyed. The inflated view is itself the page key, so pages are
 * matched by identity.
 */
package application.ui.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.github.chrisbanes.photoview.PhotoView
import common.extensions.load
import sk.azet.nehnutelnosti.R

class ZoomablePhotosAdapter(
    val context : Context,
    val photos: List<String>,
    val photoResource: Int,
    val onClick: (Int) -> Unit = {}
): PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // attachToRoot is false because the view is added to the container explicitly below.
            val view = inflater.inflate(photoResource, container, false)

            view.findViewById<PhotoView>(R.id.photo).load(photos[position])

            view.setOnClickListener {
                // Passes this page's index to the callback, which by default does nothing.
                onClick.invoke(position)
            }

            container.addView(view)

            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // obj is the view returned by instantiateItem for this position.
            container.removeView(obj as View)
        }

        override fun getCount() = photos.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj
}
