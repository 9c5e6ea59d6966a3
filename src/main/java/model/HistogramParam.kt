/*
 * Groups a name, a field and an integer interval into one value.
 */
package model

data class HistogramParam(
        val name: String,
        val field: String,
        val interval: Int
)
