package login

/**
 * Code the login server gives in place of the password, used to refresh the token.
 */
data class PasswordCode(val value: String)
