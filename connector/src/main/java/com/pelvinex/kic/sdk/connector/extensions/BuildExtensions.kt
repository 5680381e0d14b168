/*
 * Reports whether the device runs API 33 or newer, as a Bundle extension; any level above S_V2,
 * which is 32, counts.
 */
package com.pelvinex.kic.sdk.connector.extensions

import android.os.Build
import android.os.Bundle

import androidx.annotation.ChecksSdkIntAtLeast

class BuildExtensions {
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.TIRAMISU)
    fun Bundle.isAPILevel33AndAbove() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
        true
    } else {
        false
    }
}
