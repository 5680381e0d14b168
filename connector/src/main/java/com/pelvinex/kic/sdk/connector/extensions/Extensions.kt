package com.pelvinex.kic.sdk.connector.extensions

import android.os.Build
import android.os.Bundle
import androidx.annotation.ChecksSdkIntAtLeast
import com.pelvinex.kic.sdk.common.ipc.EXTRAS
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.status.GeneralStatus

/**
 * Extension [Boolean] evaluating whether SDK is running on [Android API] 33 up above.
 */
@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.TIRAMISU)
public fun Bundle.isAPILevel33AndAbove(): Boolean =
    Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2


/**
 * Resolves [Int] value of the [GeneralStatus] for the { command }.
 *
 * @param fallbackStatus [Int] status code to fallback to whenever cannot be determined
 *                             the status code. This status code will be used whenever parsed
 *                             [KiCSdkVersionResponseMessage] is null or the [MIN_KERNEL_APP_VERSION_REQUIRED]
 *                             is unknown. This makes for an extreme case or its safety check.
 *
 * @return [Int] the status code.
 */
@Suppress("FunctionName")
internal fun KiCSdkVersionResponseMessage?.resolveStatusOrTo(fallbackStatus: Int): Int {
    // The run block is reached only when the receiver is null or its statusCode is null. A present
    // statusCode always wins, even if the extras name a minimum kernel app version.
    return this?.statusCode ?: run {
        // A null receiver yields a null minVersion here, so it falls back. A String under the key
        // that is neither null nor empty maps to TapToPayReadyAppUpdateRequired. Otherwise
        // fallbackStatus is returned.
        val minVersion = this?.extras?.get(EXTRAS.MIN_KERNEL_APP_VERSION_REQUIRED.key)

        if (minVersion.isNullOrEmpty()) fallbackStatus
        else GeneralStatus.TapToPayReadyAppUpdateRequired.code
    }
}
