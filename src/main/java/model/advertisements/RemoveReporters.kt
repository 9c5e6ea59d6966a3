/*
 * Holds a code, a status and a hash that may be null.
 */
package model.advertisements

data class RemoveReporters(
    val code: Int,
    val status: String,
    val hash: String?
)
