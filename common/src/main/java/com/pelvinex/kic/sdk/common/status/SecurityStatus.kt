/*
 * Security check results: codes in the 1000 range for emulator, root and tamper, in the 2000 range
 * for developer mode, debug mode and hooks.
 */
package com.pelvinex.kic.sdk.common.status

enum class SecurityStatus(override val code: Int): KiCTCStatus {
    Emulator(1000),
    Root(1001),
    Tamper(1002),

    DeveloperModeEnabled(2000),
    DebugModeEnabled(2001),
    Hook(2003),
    Failed(-1);

    companion object{
        /**
         * -1 maps to Failed; 2002 is unlisted and returns null.
         */
        fun fromCode(code: Int): SecurityStatus?{
            values().forEach {
                if(it.code== code) return it
            }
            return null
        }
    }
}
