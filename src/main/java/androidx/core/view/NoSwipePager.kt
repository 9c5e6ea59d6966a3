/*
 * Disables user paging by refusing every touch, so pages change only through programmatic calls
 * such as setting the current item.
 */
package androidx.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose pages cannot be changed by swiping.
 */
class NoSwipePager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(event: MotionEvent) = false
    override fun onTouchEvent(event: MotionEvent) = false
}
