/*
 * Holds a headline parameter as a codename, a display name and a value.
 */
package model.advertisements

data class HeadlineParam(
        val codename: String,
        val name: String,
        val value: String
)
