/*
 * Unchecked exception that carries its text in errorMessage; overriding fillInStackTrace to return
 * itself leaves the stack trace empty.
 */
package com.pelvinex.kic.sdk.connector.data

class KiCSdkException(var errorMessage: String? = null) : RuntimeException() {
    @Synchronized
    override fun fillInStackTrace(): Throwable? {
        return this
    }
}
