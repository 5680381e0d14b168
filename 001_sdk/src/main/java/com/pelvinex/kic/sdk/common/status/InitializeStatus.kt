/*
 * Initialization-stage status codes; fromCode turns a received integer back into its constant, or
 * null when none matches.
 */
package com.pelvinex.kic.sdk.common.status

/*+- 0-9 Init Stage */
enum class InitializeStatus(val code: Int): KiCTCStatus{
    AlreadyEnrolled(1),
    DeviceAuthPubKidEmpty(3),
    VacDeviceIdEmpty(4),
    XRandomValueEmpty(52),
    /**
     * -1 also stands for failure in EligibilityStatus and SecurityStatus, so the enum type decides
     * what the number means.
     */
    Failed(-1);

    companion object{
        fun fromCode(code: Int): InitializeStatus?{
            values().forEach {
                if(it.code== code) return it
            }
            return null
        }
    }
}
