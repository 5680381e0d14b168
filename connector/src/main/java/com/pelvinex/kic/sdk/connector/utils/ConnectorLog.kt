/*
 * Wraps android.util.Log behind a build-time switch, so every call does nothing when
 * BuildConfig.EnableLogs is off. The level methods ignore their tag argument and always write
 * under LOG_TAG. The throwable variants add only the throwable's string form to the message, not
 * its stack frames.
 */
package com.pelvinex.kic.sdk.connector.utils

import android.util.Log
import com.pelvinex.kic.sdk.connector.BuildConfig

internal class ConnectorLog {
    companion object {
        /**
         * This single tag is used for all output except println, which passes the caller's own tag
         * through.
         */
        const val LOG_TAG = "SDK_CONNECTOR"

        // Logging is switched on or off by the build configuration
        private val isLogsEnabled = BuildConfig.EnableLogs

        @JvmStatic
        fun v(tag: String?, msg: String) {
            if (isLogsEnabled) Log.v(LOG_TAG, msg)
        }

        @JvmStatic
        fun v(tag: String?, msg: String, tr: Throwable) {
            // Only the throwable's toString is appended, for example "send failed Exception:
            // java.io.IOException: closed", so no stack trace is printed.
            if (isLogsEnabled) Log.v(LOG_TAG, "$msg Exception: $tr")
        }

        @JvmStatic
        fun d(tag: String?, msg: String) {
            if (isLogsEnabled) Log.d(LOG_TAG, msg)
        }

        @JvmStatic
        fun d(tag: String?, msg: String?, tr: Throwable?) {
            if (isLogsEnabled) Log.d(LOG_TAG, "$msg Throwable: $tr")
        }

        @JvmStatic
        fun i(tag: String?, msg: String) {
            if (isLogsEnabled) Log.i(LOG_TAG, msg)
        }

        @JvmStatic
        fun i(tag: String?, msg: String?, tr: Throwable?) {
            if (isLogsEnabled) Log.i(LOG_TAG, "$msg Throwable: $tr")
        }

        @JvmStatic
        fun w(tag: String?, msg: String) {
            if (isLogsEnabled) Log.w(LOG_TAG, msg)
        }

        @JvmStatic
        fun w(tag: String?, msg: String?, tr: Throwable?) {
            if (isLogsEnabled) Log.w(LOG_TAG, "$msg Throwable: $tr")
        }

        @JvmStatic
        fun w(tag: String?, tr: Throwable?) {
            if (isLogsEnabled) Log.w(LOG_TAG, "Throwable: $tr")
        }

        @JvmStatic
        fun e(tag: String?, msg: String) {
            if (isLogsEnabled) Log.e(LOG_TAG, msg)
        }

        @JvmStatic
        fun e(tag: String?, msg: String?, tr: Throwable?) {
            if (isLogsEnabled) Log.e(LOG_TAG, "$msg Throwable: $tr")
        }

        @JvmStatic
        fun wtf(tag: String?, msg: String?) {
            if (isLogsEnabled) Log.wtf(LOG_TAG, msg)
        }

        @JvmStatic
        fun wtf(tag: String?, tr: Throwable) {
            if (isLogsEnabled) Log.wtf(LOG_TAG, "Throwable: $tr")
        }

        @JvmStatic
        fun wtf(tag: String?, msg: String?, tr: Throwable?) {
            if (isLogsEnabled) Log.wtf(LOG_TAG, "$msg Throwable: $tr")
        }

        @JvmStatic
        fun getStackTraceString(tr: Throwable?): String {
            // With logging off this returns an empty string instead of the trace, so callers
            // should use the result only for log output.
            return if (isLogsEnabled) Log.getStackTraceString(tr) else ""
        }

        @JvmStatic
        fun println(priority: Int, tag: String?, msg: String) {
            // Unlike the other methods, this one keeps the caller's tag and priority, so its
            // output may not appear under LOG_TAG.
            if (isLogsEnabled) Log.println(priority, tag, msg)
        }
    }
}
