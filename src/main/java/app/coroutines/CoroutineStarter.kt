@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import kotlin.coroutines.jvm.internal.probeCoroutineCreated

import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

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
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // The context's thread state is installed only for the duration of the direct call.
        val oldValue = updateThreadContext(context, null)

        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // Exceptions thrown synchronously go to the completion instead of the caller.
        actualCompletion.resumeWithException(e)
        return
    }
    // A COROUTINE_SUSPENDED result is not passed to the completion here.
    if (result === COROUTINE_SUSPENDED) return
    actualCompletion.resume(result as T)
}
