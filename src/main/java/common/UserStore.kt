/*
 * Contract for saving and reading the stored database version.
 */
package common

import api.PropError
import functional.Either

interface UserStore {
	fun saveDBVersion(version: String): Either<PropError, Unit>
	fun getDBVersion(): Either<PropError, String?>
}
