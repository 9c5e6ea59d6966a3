/*
 * Holds a highlighted parameter as a numeric id, a name and a value.
 */
package model.advertisements

data class HighlightParams(
        val id: Int,
        val name: String,
        val value: String)
