// Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks), which needs Google Play services.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
