package model.advertisements

/**
 * Id of a map cluster, as the server names it.
 */
data class MapID(val value: String)
