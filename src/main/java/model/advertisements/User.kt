/*
 * Immutable value bundling a name, advertisement count, hash and Rating.
 */
package model.advertisements

data class User(val name: String,
                val advertisementCount: Int,
                val hash: String,
                val rating: Rating)
