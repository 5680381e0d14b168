package com.pelvinex.kic.sdk.common.status

/**
 * Foreground Service Status Enum
 */
enum class ForegroundServiceStatus(override val code: Int) : KiCTCStatus {
    // enter
    ForegroundServiceEntered(17100),
    /**
     * Codes 171xx belong to entering foreground service, 172xx to exiting it; a new value should
     * keep its group's prefix so callers can tell the two apart.
     */
    ForegroundServiceAlreadyActive(17101),
    ForegroundServiceFailed(17102),
    ForegroundServicePermissionDenied(17103),

    // exit
    ForegroundServiceExited(17200),
    ForegroundServiceNotActive(17201),
    ForegroundServiceExitFailed(17202);

    companion object {
        /**
         * find matching enum instance by code number
         * @param code,  the code number to find the matched enum
         * @return KiCTCStatus
         */
        fun fromCode(code: Int): ForegroundServiceStatus? {
            // Linear scan over entries; returns null for any code not listed here rather than
            // throwing.
            return entries.find { it.code == code }
        }
    }
}
