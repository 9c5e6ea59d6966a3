/*
 * One search form row; idParam, value, group, bounds, order and step may be null.
 */
package dials

data class DialSearchForm(
  val idCategory: Int,
  val idParam: Int?,
  val display: Int,
  val type: Int,
  val label: String,
  val input: String,
  val value: Int?,
  val group: String?,
  val bounds: String?,
  val order: Int?,
  val step: Int?
)
