package com.pelvinex.kic.sdk.common.status

enum class GeneralStatus(val code: Int): KiCTCStatus {
    NoNetworkOrTimedOut(10),
    UnsupportedAndroidVersion(21);

    companion object{
        /**
         * Only 10 and 21 resolve; every other code returns null.
         */
        fun fromCode(code: Int): GeneralStatus?{
            values().forEach {
                if(it.code== code) return it
            }
            return null
        }
    }
}
