/*
 * Four ordered slots, plus UNKNOWN for a value matching none.
 */
package common.extensions

enum class BottomNavigation {
    FIRST, SECOND, THIRD, FOURTH, UNKNOWN
}
