/*
 * Immutable value for one address record with its attached contacts.
 */
package model.advertisements

/**
 * Every field except contacts is nullable, so readers must handle missing ids and address parts.
 */
data class UserAddresses(val idAddress: Int?,
                         val idLocation: String?,
                         val idContact: Int?,
                         val type: Int?,
                         val value: String?,
                         val zip: String?,
                         val street: String?,
                         val streetNo: String?,
                         val contacts: List<UserContact>)
