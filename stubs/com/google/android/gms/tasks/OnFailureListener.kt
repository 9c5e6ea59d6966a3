// Stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks), which needs Google Play services.
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}
