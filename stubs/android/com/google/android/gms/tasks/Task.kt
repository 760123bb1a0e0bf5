// Stand-in for com.google.android.gms.tasks (Task and its listeners), not the real library: only
// the members this app calls. A stand-in Task is complete when made, so listeners run at once.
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

class Task<TResult> private constructor(
    private val value: TResult?,
    private val error: Exception?,
    val isCanceled: Boolean,
) {
    val isComplete: Boolean get() = true
    val isSuccessful: Boolean get() = error == null && !isCanceled
    val result: TResult? get() = if (isSuccessful) value else throw IllegalStateException(error)
    val exception: Exception? get() = error

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> = apply { if (isSuccessful) listener.onSuccess(value as TResult) }
    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = apply { if (error != null) listener.onFailure(error) }
    fun addOnCanceledListener(listener: OnCanceledListener): Task<TResult> = apply { if (isCanceled) listener.onCanceled() }

    companion object {
        /** Stand-in side: a task completed with [value]. */
        fun <T> succeeded(value: T): Task<T> = Task(value, null, false)
        /** Stand-in side: a task failed with [error]. */
        fun <T> failed(error: Exception): Task<T> = Task(null, error, false)
    }
}
