/*
 * Storage backed by SharedPreferences that keeps each value as a serialized string under its key.
 * save and delete write synchronously with commit. If the write fails they throw
 * IllegalStateException naming the key instead of returning a Left. read returns a Left only when
 * the deserializer rejects the stored string.
 */
package common.extensions

import android.content.SharedPreferences
import api.PropError
import common.Storage
import functional.Either
import functional.value

class PreferencesStorage(private val preferences: SharedPreferences): Storage {
    override fun <V> save(key: String, value: V, serializer: (V) -> String): Either<PropError, Unit> {
        return if (preferences.edit().putString(key, serializer(value)).commit()) {
            value(Unit)
        } else throw  IllegalStateException(PropError.SharedPreferencesError(key).toString())
    }

    override fun <V> read(key: String, deserializer: (String) -> Either<PropError, out V>,
                          defValue: V?): Either<PropError, V> {
        try {
            // A missing key yields defValue without calling the deserializer; a failed one names the key.
            @Suppress("UNCHECKED_CAST")
            return preferences.getString(key, null)?.let(deserializer)?.mapLeft { PropError.SharedPreferencesError(key) } ?: value(defValue as V)
        } catch (ex: Exception){
            // Exceptions from getString, for example when the key holds a non-string value, and
            // any exception thrown by the deserializer surface here as IllegalStateException.
            throw IllegalStateException(PropError.SharedPreferencesError(key).toString())
        }
    }


    override fun delete(key: String): Either<PropError, Unit> {
        return if (preferences.edit().remove(key).commit()){
            value(Unit)
        } else throw  IllegalStateException(PropError.SharedPreferencesError(key).toString())
    }
}
