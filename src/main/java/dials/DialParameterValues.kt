/*
 * Holds a parsed response envelope: code, status, version and the parameter values list.
 */
package dials

data class DialParameterValues(
  val code: Int,
  val status: String,
  val version: String,
  val lookUpTables: List<DialParameterValue>
)
