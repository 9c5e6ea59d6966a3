// Stand-in for the Facebook login SDK's LoginResult (com.facebook.login), a sign-in service.
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken)
