// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which needs Google Play services.
// A stand-in task is complete from the start: its listeners run on the main thread after they are added.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor(private val outcome: T?, private val failure: Exception?) {
    private val handler = Handler(Looper.getMainLooper())

    val isSuccessful: Boolean
        get() = failure == null

    val result: T?
        get() = outcome

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply {
        handler.post { listener.onComplete(this) }
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        failure?.let { handler.post { listener.onFailure(it) } }
    }

    internal companion object {
        fun <T> succeeded(result: T?) = Task(result, null)
        fun <T> failed(exception: Exception) = Task<T>(null, exception)
    }
}
