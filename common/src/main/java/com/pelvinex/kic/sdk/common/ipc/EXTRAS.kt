/*
 * Enumerates string keys, each spelled exactly like its constant's name.
 */
package com.pelvinex.kic.sdk.common.ipc

enum class EXTRAS(val key: String) {
    MIN_KERNEL_APP_VERSION_REQUIRED("MIN_KERNEL_APP_VERSION_REQUIRED")
}
