/*
 * Direction of a page change, with NONE when the position is unchanged.
 */
package androidx.core.view

enum class ViewPagerDirection {
    LEFT,
    RIGHT,
    NONE
}
