/*
 * Carries a numeric code, a status text and optional data text.
 */
package model.advertisements

data class AdvertisementNotifications(val code: Int,
                                      val status: String,
                                      val data: String?)
