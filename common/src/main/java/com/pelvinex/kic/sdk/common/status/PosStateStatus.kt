/*
 * Point-of-sale reader state codes, with a lookup that returns null for unknown values.
 */
package com.pelvinex.kic.sdk.common.status

enum class PosStateStatus(override val code: Int): KiCTCStatus {
    PosStateRestSent(150),
    PosStateActive(106),
    PosStateSetInterface(121),
    PosStateCloseReader(99),
    PosStateIdle(100),
    PosStateRestart(107);

    companion object {
        /**
         * Declaration order does not matter here: 99 and 150 both resolve.
         */
        fun fromCode(code: Int): PosStateStatus? {
            values().forEach {
                if (it.code == code) return it
            }
            return null
        }
    }


}
