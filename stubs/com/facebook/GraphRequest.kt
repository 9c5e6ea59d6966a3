// Stand-in for the Facebook login SDK's GraphRequest (com.facebook), a sign-in service. The /me request answers
// for the stand-in's one user when given the token the stand-in login hands out (the setting
// standin.facebook.token); other tokens get an error response.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback?) {

    fun interface GraphJSONObjectCallback {
        fun onCompleted(`object`: JSONObject?, response: GraphResponse?)
    }

    private var parameters = Bundle()

    fun setParameters(parameters: Bundle) {
        this.parameters = parameters
    }

    /** Answers on the main thread after the call returns, with the fields asked for, or all without "fields". */
    fun executeAsync() {
        Handler(Looper.getMainLooper()).post {
            val response = if (accessToken?.token == standInToken()) {
                val user = standInUser()
                val fields = parameters.getString("fields")?.split(",")?.map { it.trim().substringBefore('.') }
                GraphResponse(JSONObject(user.filterKeys { fields == null || it == "id" || it in fields }), null)
            } else GraphResponse(null, "Invalid OAuth access token")
            callback?.onCompleted(response.jsonObject, response)
        }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?) = GraphRequest(accessToken, callback)

        internal fun standInToken(): String = System.getProperty("standin.facebook.token", "standin-facebook-token")

        private fun standInUser(): Map<String, Any> = mapOf(
            "id" to "fb-standin-1",
            "name" to "Facebook User",
            "first_name" to "Facebook",
            "last_name" to "User",
            "email" to "facebook.user@example.com",
            "picture" to JSONObject(mapOf("data" to JSONObject(mapOf(
                "url" to System.getProperty("standin.facebook.picture", "https://graph.facebook.com/fb-standin-1/picture")
            ))))
        )
    }
}
