// Stand-in for Google Play services' ApiException (com.google.android.gms.common.api), which needs Google Play services.
package com.google.android.gms.common.api

open class ApiException(val statusCode: Int, message: String) : Exception("$statusCode: $message")
