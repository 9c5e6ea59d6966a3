package model.advertisements

/**
 * Id of a developers' project.
 */
data class DevelopersProjectId(val value: Long)
