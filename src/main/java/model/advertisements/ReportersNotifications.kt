/*
 * Immutable value pairing a numeric code and status text with nullable data.
 */
package model.advertisements

data class ReportersNotifications(val code: Int,
                                  val status: String,
                                  val data: String?)
