package login

/**
 * Key the login server issues for an instance; signs the login requests.
 */
data class InstanceKey(val value: String)
