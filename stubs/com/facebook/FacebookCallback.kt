// Stand-in for the Facebook login SDK's FacebookCallback (com.facebook), a sign-in service.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)

    fun onCancel()

    fun onError(exception: FacebookException)
}
