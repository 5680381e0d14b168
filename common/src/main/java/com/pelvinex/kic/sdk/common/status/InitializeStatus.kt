package com.pelvinex.kic.sdk.common.status

/**
 * Initialize Status Enum
 */
enum class InitializeStatus(override val code: Int) : KiCTCStatus {
    // Enrollment Status
    AlreadyEnrolled(1),

    // Errors
    DeviceAuthPubKidEmpty(3),
    VacDeviceIdEmpty(4),
    XRandomValueEmpty(52),
    EncPubNull(100),
    AuthPubNull(101),
    KeyMissingKid(103),
    AuthPubInvalid(104),
    EncPubInvalid(105),
    EncPubMalformed(106),
    AuthPubMalformed(107),
    /**
     * Failed uses -1, outside the positive range of the other codes, so it never collides with a
     * specific error.
     */
    Failed(-1);

    companion object {
        /**
         * find matching enum instance by code number
         * @param code,  the code number to find the matched enum
         * @return KiCTCStatus
         */
        fun fromCode(code: Int): InitializeStatus? {
            // Returns null for unknown codes; codes from other status enums such as 2 or 70 are
            // not matched here.
            return entries.find { it.code == code }
        }
    }
}
