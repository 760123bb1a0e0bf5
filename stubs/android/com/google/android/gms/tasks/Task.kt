// Stand-in for com.google.android.gms.tasks (Task and its listeners), not the real library: only
// the members this app calls. A stand-in Task succeeds when made, so success listeners run at once.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCanceledListener {
    fun onCanceled()
}

class Task<TResult> private constructor(private val value: TResult) {
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> = apply { listener.onSuccess(value) }
    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = this
    fun addOnCanceledListener(listener: OnCanceledListener): Task<TResult> = this

    companion object {
        /** Stand-in side: a task completed with [value]. */
        fun <T> succeeded(value: T): Task<T> = Task(value)
    }
}
