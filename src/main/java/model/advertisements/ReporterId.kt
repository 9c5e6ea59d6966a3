/*
 * Typed wrapper around an Int identifier, compared by value.
 */
package model.advertisements

data class ReporterId(val id: Int)
