/*
 * Response envelope holding code, status, version and a list of DialParameter entries.
 */
package dials

data class DialParameters(
  val code: Int,
  val status: String,
  val version: String,
  val lookUpTables: List<DialParameter>
)
