/*
 * Immutable value grouping a nullable name, address list and two GDPR URLs.
 */
package model.advertisements

data class UserInfo(val name: String?,
                    val addresses: List<UserAddresses>?,
                    val gdprRemoveUrl: String?,
                    val gdprExportUrl: String?)
