package login

/** Wrapper around a login type. */
data class LoginTypeWrapper(
    val type: LoginType
)
