/*
 * Wraps a single FilterContent value, so data-class equality compares the wrapped case.
 */
package model

data class FilterContentWrapper(
    val type: FilterContent
)
