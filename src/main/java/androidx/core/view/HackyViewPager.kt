/*
 * Subclasses ViewPager so that any Throwable raised by the base intercept logic is swallowed. The
 * touch is then left to child views.
 */
package androidx.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that swallows any error thrown while intercepting touch events.
 */
@SuppressLint("ClickableViewAccessibility")
class HackyViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(event: MotionEvent) = try {
        super.onInterceptTouchEvent(event)
    } catch (e: Throwable) {
        // Returning false means the pager does not claim this event.
        false
    }
}
