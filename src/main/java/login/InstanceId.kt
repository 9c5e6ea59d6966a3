package login

/**
 * Identifies this installation; sent as ins_id with every request.
 */
data class InstanceId(val value: String)
