package com.pelvinex.kic.sdk.common.status

/**
 * Prepare status enum
 */
enum class PrepareStatus(override val code: Int) : KiCTCStatus {
    /**
     * Codes 70 to 75 run in the order the prepare steps are listed, ending with PrepareDone at 75.
     */
    PrepareCalled(70),
    AuthenticationInProgress(71),
    AttestationInProgress(72),
    GettingConfigurations(73),
    ParsingConfigurations(74),
    PrepareDone(75);

    companion object {
        /**
         * find matching enum instance by code number
         * @param code,  the code number to find the matched enum
         * @return KiCTCStatus
         */
        fun fromCode(code: Int): PrepareStatus? {
            // Returns null when the code is outside 70 to 75.
            return entries.find { it.code == code }
        }
    }
}
