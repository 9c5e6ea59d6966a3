/*
 * Contract for key-value storage where the caller supplies the conversion to and from strings, and
 * each result comes back as an Either.
 */
package common

import api.PropError
import functional.Either

interface Storage {
	fun <V> save(key: String,
	             value: V,
	             serializer: (V) -> String
	             ): Either<PropError, Unit>

	fun <V> read(key: String,
	             deserializer: (String) -> Either<PropError, out V>,
	             defValue: V? = null
	             ): Either<PropError, V>

	fun delete(key: String): Either<PropError, Unit>
}
