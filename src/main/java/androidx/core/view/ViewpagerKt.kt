/*
 * Maps two page indices to a swipe direction. For example, 2 then 3 gives RIGHT, and 3 then 3
 * gives NONE.
 */
@file:JvmName("ViewpagerKt")

package androidx.core.view

fun getSwipeDirection(lastPosition: Int, currentPosition: Int): ViewPagerDirection {
    return when {
        lastPosition < currentPosition -> ViewPagerDirection.RIGHT
        lastPosition > currentPosition -> ViewPagerDirection.LEFT
        else -> ViewPagerDirection.NONE
    }
}
