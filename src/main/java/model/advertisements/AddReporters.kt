/*
 * Holds the reply to adding a reporter, with its count and id.
 */
package model.advertisements

data class AddReporters(
        val code: Int,
        val status: String,
        val hash: String?,
        val count: Int,
        val idReporter: ReporterId
)
