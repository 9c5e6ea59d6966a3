/*
 * Saves and reads the database version string through the given Storage under one fixed key, using
 * the given Gson for JSON conversion.
 */
package common

import api.PropError
import com.google.gson.Gson
import functional.Either

class UserStorage(private val storage: Storage,
                  private val gson: Gson
                  )
	:
	UserStore {

	val dbVersion = "sk.azet.nehnutelnosti.dbVersion"

	override fun saveDBVersion(version: String
	                           ): Either<PropError, Unit>
		=
		storage.save(dbVersion, version, serializer(gson))

	override fun getDBVersion(): Either<PropError, String?>
	{
		return storage.read(dbVersion, deserializer<String>(gson))
	}
}
