/*
 * Backs a ViewPager with one page per video, leaving all page content to the bind callback, which
 * gets the new view and its video before the view joins the container. The returned view is the
 * page key: destroyItem removes it and isViewFromObject matches it by identity.
 */
package common.custom

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import model.advertisements.Video

/**
 * One page of videoResource per video; bind fills the page for its video.
 */
class VideoPagerAdapter(
    val context : Context,
    val videos: List<Video>,
    val videoResource: Int,
    val bind: (View, Video) -> Unit
): PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(videoResource, container, false)

        bind(view, videos[position])

        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount() = videos.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj
}
