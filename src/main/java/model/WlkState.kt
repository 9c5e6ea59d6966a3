/*
 * Closed set of steps, where each later case carries the earlier selections as Int–String pairs
 * and makes more of them non-null.
 */
package model

sealed class WlkState {
    object Welcome: WlkState()
    object Skip: WlkState()
    /**
     * With no argument, the type starts as null.
     */
    data class TypeAndCategory(val typee: Pair<Int, String>? = null): WlkState()
    data class TypeAndSubCategory(val typee: Pair<Int, String>?,
                                  val category: Pair<Int, String>): WlkState()
    /**
     * From here on, type, category and subcategory must all be present.
     */
    data class Location(val typee: Pair<Int, String>,
                        val category: Pair<Int, String>,
                        val subCategory: Pair<Int, String>) : WlkState()
    /**
     * Location alone stays nullable as an Int.
     */
    data class Finish(val typee: Pair<Int, String>,
                        val category: Pair<Int, String>,
                        val subCategory: Pair<Int, String>,
                        val location: Int?): WlkState()
}
