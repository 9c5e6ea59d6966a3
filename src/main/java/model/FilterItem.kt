/*
 * Closed set of filter value shapes, each tagged by an input string: nullable ints, a from/to
 * range, ID lists, int pairs, text or long arrays, so a `when` over them can be exhaustive.
 */
package model

sealed class FilterItem {
    data class Select(val input: String, val value: Int?) : FilterItem()
    data class RangeFromTo(val input: String, val valueFrom: Int?, val valueTo: Int?) : FilterItem()
    data class Location(val input: String, val valID: List<Int>) : FilterItem()
    data class CheckBox(val input: String, val value: Int?) : FilterItem()
    data class Category(val input: String, val value: List<Pair<Int, Int>>?) : FilterItem()
    data class TextInput(val input: String, val value: String?) : FilterItem()
    /**
     * The generated equals and hashCode compare this array by reference, not by its contents.
     */
    data class MultiSelect(val input: String, val value: Array<Long>?) : FilterItem()
    data class NumberInput(val input: String, val value: Int?) : FilterItem()
    data class Error(val input:String, val value:Int):FilterItem()
}
