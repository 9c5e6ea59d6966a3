/*
 * Response envelope holding code, status, version and a list of DialSearchForm rows.
 */
package dials

data class DialSearchForms(
  val code: Int,
  val status: String,
  val version: String,
  val lookUpTables: List<DialSearchForm>
)
