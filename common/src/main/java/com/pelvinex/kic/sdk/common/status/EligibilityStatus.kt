/*
 * Codes 80 to 86 name device capabilities an eligibility check found missing, and -1 marks the
 * check itself failing; fromCode maps a code back.
 */
package com.pelvinex.kic.sdk.common.status

enum class EligibilityStatus(override val code: Int): KiCTCStatus{
    UnsupportedOs(80),
    HardwareKeystoreNotPresent(81),
    ECEncryptionNotAvailable(82),
    AESEncryptionNotAvailable(83),
    DESEncryptionNotAvailable(84),
    NfcNotAvailable(85),
    GooglePlayServicesNotAvailableOrOldVersion(86),
    EligibilityCheckFailed(-1);

    companion object{
        /**
         * -1 resolves to EligibilityCheckFailed here, though the same number means Failed in
         * SecurityStatus.
         */
        fun fromCode(code: Int): EligibilityStatus?{
            values().forEach {
                if(it.code== code) return it
            }
            return null
        }
    }
}
