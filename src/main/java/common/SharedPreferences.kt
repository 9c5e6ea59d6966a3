/*
 * Builds converters between values and Gson JSON strings. On read, any exception is turned into a
 * SharedPreferencesError that carries the raw string.
 */
package common

import api.PropError
import com.google.gson.Gson
import functional.Either
import functional.error
import functional.value

internal fun<R : Any> serializer( gson: Gson
                     ): (R) -> String
	=
	{ gson.toJson(it) }

internal inline fun<reified R : Any> deserializer( gson: Gson
                     ): (String) -> Either<PropError, R>
	=
	{ try {
		gson.fromJson(it, R::class.java)
			.let { value(it) }
	  } catch (e: Exception) {
		  error(PropError.SharedPreferencesError(it))
	  }
	}
