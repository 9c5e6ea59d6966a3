/*
 * Holds a broker's name, optional photo URI and list of contacts.
 */
package model.advertisements

import java.net.URI

data class Broker(
	val name: String,
	val photo: URI?,
	val contacts: List<Contacts>
)
