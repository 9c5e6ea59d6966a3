// Stand-in for the Facebook login SDK's FacebookException (com.facebook), a sign-in service.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
