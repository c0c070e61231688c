// Stand-in for Play services' Task (see MlKitTextRecognition.kt): the work runs when the task is
// made, and each listener is called with its outcome.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: Result<T>) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { result.onSuccess(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply {
        result.onFailure { listener(it as? Exception ?: RuntimeException(it)) }
    }

    companion object {
        fun <T> run(work: () -> T): Task<T> = Task(runCatching(work))
    }
}
