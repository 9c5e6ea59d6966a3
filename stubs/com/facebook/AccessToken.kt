// Stand-in for the Facebook login SDK's AccessToken (com.facebook), a sign-in service.
package com.facebook

class AccessToken(val token: String) {
    companion object {
        /** Set by the stand-in login, cleared by logOut. */
        internal var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current
    }
}
