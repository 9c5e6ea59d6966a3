/*
 * Immutable value holding a nullable contact id, type code and value.
 */
package model.advertisements

data class UserContact(val idContact: Int?,
                       val type: Int?,
                       val value: String?)
