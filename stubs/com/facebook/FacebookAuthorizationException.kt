// Stand-in for the Facebook login SDK's FacebookAuthorizationException (com.facebook), a sign-in service.
package com.facebook

class FacebookAuthorizationException(message: String?) : FacebookException(message)
