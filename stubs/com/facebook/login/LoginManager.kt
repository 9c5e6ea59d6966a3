// Stand-in for the Facebook login SDK's LoginManager (com.facebook.login), a sign-in service. There is no
// login screen: the login ends at once and its result reaches the activity's onActivityResult, as the real
// login screen's would, under the SDK's login request code. The setting standin.facebook.login picks the
// outcome: "success" (the default; the token is the setting standin.facebook.token), "cancel", "error"
// (an authorization failure) or "graph-error" (a failed Graph response).
package com.facebook.login

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookGraphResponseException
import com.facebook.GraphRequest

class LoginManager private constructor() {

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).register(LOGIN_REQUEST_CODE) { resultCode, data ->
            val error = data?.getStringExtra(EXTRA_ERROR)
            val token = data?.getStringExtra(EXTRA_TOKEN)
            when {
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                error == "graph-error" -> callback.onError(FacebookGraphResponseException("Graph request failed"))
                error != null || token == null -> callback.onError(FacebookAuthorizationException("Login failed"))
                else -> AccessToken(token).let {
                    AccessToken.current = it
                    callback.onSuccess(LoginResult(it))
                }
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>?) {
        val outcome = System.getProperty("standin.facebook.login", "success")
        val data = Intent().apply {
            if (outcome == "success") putExtra(EXTRA_TOKEN, GraphRequest.standInToken()) else putExtra(EXTRA_ERROR, outcome)
        }
        val resultCode = if (outcome == "cancel") Activity.RESULT_CANCELED else Activity.RESULT_OK
        Handler(Looper.getMainLooper()).post {
            Activity::class.java
                .getDeclaredMethod("onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
                .apply { isAccessible = true }
                .invoke(activity, LOGIN_REQUEST_CODE, resultCode, data)
        }
    }

    fun logOut() {
        AccessToken.current = null
    }

    companion object {
        private const val LOGIN_REQUEST_CODE = 64206
        private const val EXTRA_TOKEN = "com.facebook.login.standin.token"
        private const val EXTRA_ERROR = "com.facebook.login.standin.error"
        private val shared by lazy { LoginManager() }

        @JvmStatic
        fun getInstance(): LoginManager = shared
    }
}
