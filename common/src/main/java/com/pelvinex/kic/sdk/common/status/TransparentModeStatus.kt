package com.pelvinex.kic.sdk.common.status

/**
 * Transparent mode status enum
 */
enum class TransparentModeStatus(override val code: Int) : KiCTCStatus {
    // Errors
    NonEmvProcessingBreak(200),
    /**
     * Codes 200 to 202 cover non-EMV processing errors only.
     */
    NonEmvProcessingOverSizeError(201),
    NonEmvProcessingParseError(202);
    companion object {
        /**
         * find matching enum instance by code number
         * @param code,  the code number to find the matched enum
         * @return KiCTCStatus
         */
        fun fromCode(code: Int): TransparentModeStatus? {
            // Returns null for any code outside 200 to 202.
            return entries.find { it.code == code }
        }
    }
}
