// Stand-in for the Facebook login SDK's FacebookGraphResponseException (com.facebook), a sign-in service.
package com.facebook

class FacebookGraphResponseException(message: String?) : FacebookException(message)
