/*
 * Integer codes for statuses raised while a transaction runs; fromCode resolves a code back to its
 * constant.
 */
package com.pelvinex.kic.sdk.common.status

enum class TransactionStatus(val code: Int): KiCTCStatus {

    TransactionInProgress(2),
    MissingParameter(6),
    TransactionNotStarted(38),

    CameraIsActive(40),
    TransactionWindowFocusChanged(41),
    TransactionError(42),
    EnableNfcReader(43),

    KicResponseFailed(44),
    KicResponseParseError(45),
    DeviceDisabledError(47),
    TransactionInterrupted(53),
    PayByLinkError(60),
    PosStateComplete(120);

    companion object{
        /**
         * Returns null for any unlisted code, for example 39, which OnProgressStatus uses instead.
         */
        fun fromCode(code: Int): TransactionStatus?{
            values().forEach {
                if(it.code== code) return it
            }
            return null
        }
    }

}
