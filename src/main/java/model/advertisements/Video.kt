/*
 * Pairs an integer video type with a URL string.
 */
package model.advertisements

data class Video (
        val type: Int,
        val url: String
        )
