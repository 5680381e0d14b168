/*
 * General status codes for network loss or timeout, an unsupported Android version, and a required
 * app update.
 */
package com.pelvinex.kic.sdk.common.status

enum class GeneralStatus(override val code: Int): KiCTCStatus {
    NoNetworkOrTimedOut(10),
    UnsupportedAndroidVersion(21),
    TapToPayReadyAppUpdateRequired(22);

    companion object{
        /**
         * Only 10, 21 and 22 resolve; every other code returns null.
         */
        fun fromCode(code: Int): GeneralStatus?{
            // Returns on the first constant whose code equals the argument.
            values().forEach {
                if(it.code== code) return it
            }
            return null
        }
    }
}
