package app.coroutines

import g5.b_2

import h5.g_2

import kotlinx.coroutines.internal.u_2

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs the block directly in the caller's thread, with the completion's thread context
 * installed while it executes. A failure resumes the completion with the exception.
 */
@Suppress("UNCHECKED_CAST")
internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
        receiver: R, completion: Continuation<T>) {
    val actualCompletion = g_2.a(completion)
    val result = try {
        val context = completion.context
        // The context's thread state is installed only for the duration of the direct call.
        val oldValue = u_2.c(context, null)

        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            u_2.a(context, oldValue)
        }
    } catch (e: Throwable) {
        // Exceptions thrown synchronously go to the completion instead of the caller.
        actualCompletion.resumeWithException(e)
        return
    }
    // A b_2.c() result is not passed to the completion here.
    if (result === b_2.c()) return
    actualCompletion.resume(result as T)
}
