package model

/**
 * Identifies the saved searches of a user who is not signed in.
 */
data class ReportersHash(val value: String)
