/*
 * Holds one address with its contacts and an optional broker.
 */
package model.advertisements

data class Addresses(
        val city: String,
        val zip: String,
        val street: String,
        val streetNo: String,
        val contacts: List<Contacts>,
        val brokers: Broker?
)
