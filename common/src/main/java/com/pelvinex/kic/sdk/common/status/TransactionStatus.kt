package com.pelvinex.kic.sdk.common.status

/**
 * Transaction status enum
 */
enum class TransactionStatus(override val code: Int) : KiCTCStatus {
    // General Transaction States
    TransactionInProgress(2),
    MissingParameter(6),

    // Errors
    TransactionNotStarted(38),
    CameraIsActive(40),
    TransactionWindowFocusChanged(41),
    TransactionError(42),
    KicResponseFailed(44),
    KicResponseParseError(45),
    DeviceDisabledError(47),
    /**
     * PosStateComplete uses 120 although listed among lower codes; order here does not follow code
     * value.
     */
    PosStateComplete(120),
    TransactionInterrupted(53),
    PayByLinkError(60),
    PendingIntentError(63),
    AttestationError(65);

    companion object {
        /**
         * find matching enum instance by code number
         * @param code,  the code number to find the matched enum
         * @return KiCTCStatus
         */
        fun fromCode(code: Int): TransactionStatus? {
            // Returns null when no entry matches; duplicate codes would make the first listed
            // entry win.
            return entries.find { it.code == code }
        }
    }
}
