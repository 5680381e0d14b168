/*
 * Codes reported while a transaction is still running, such as cancel requests and point-of-sale
 * state messages, looked up through fromCode.
 */
package com.pelvinex.kic.sdk.common.status

enum class OnProgressStatus(override val code: Int): KiCTCStatus {
    CancelTransactionNeeded(39),
    PayByLinkRequested(61),

    SendInfo(110),
    PosStateStart(109),
    PosStateOut(111),
    PosStateMsg(112),
    PosStateTimeout(113),
    /**
     * Declaration order is not numeric order; fromCode matches by value, so 102 still resolves.
     */
    PosStateCancel(102);

    companion object{
        fun fromCode(code: Int): OnProgressStatus?{
            values().forEach {
                if(it.code== code) return it
            }
            return null
        }
    }
}
