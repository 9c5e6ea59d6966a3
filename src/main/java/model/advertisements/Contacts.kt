package model.advertisements

import model.ContactsTypes

/**
 * One contact of an address or broker: a telephone number, e-mail or web address.
 */
data class Contacts(val type: ContactsTypes, val value: String)
