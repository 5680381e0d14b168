package com.pelvinex.kic.sdk.connector.common.util

import kotlinx.coroutines.withTimeout
import kotlin.coroutines.cancellation.CancellationException

object AsyncUtil {
    /**
     * Runs the given block of suspending code and returns the result wrapped in a [Result] object.
     *
     * @param block the suspending block of code to be executed
     * @return the result wrapped in a [Result] object
     */
    suspend fun <R> runAsync(block: suspend () -> R): Result<R> =
        try {
            // Any other Throwable becomes a failure; cancellation of the caller is rethrown.
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /**
     * Runs the given block of suspending code with a specified timeout and returns the result wrapped in a [Result] object.
     *
     * @param timeoutMillis The timeout duration in milliseconds.
     * @param block The suspending block of code to be executed.
     * @return The result of the execution wrapped in a [Result] object.
     */
    suspend fun <R> runAsyncWithTimeout(timeoutMillis: Long = 15_000, block: suspend () -> R): Result<R> =
        try {
            // On expiry withTimeout throws TimeoutCancellationException, which the catch below
            // turns into a failure; the default limit is 15 seconds.
            withTimeout(timeoutMillis) {
                Result.success(block())
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
