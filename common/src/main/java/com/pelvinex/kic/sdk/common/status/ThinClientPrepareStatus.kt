/*
 * Lists the thin client's prepare, login and key-rotation status codes, each exposing its integer
 * through KiCTCStatus, and fromCode turns a raw integer back into its constant.
 */
package com.pelvinex.kic.sdk.common.status

/**
 * Thin Client status enum
 */
enum class ThinClientPrepareStatus(override val code: Int) : KiCTCStatus {
    /**
     * Codes are not contiguous: gaps such as 8 to 10 or 35 have no constant here.
     */
    AuthenticationFailed(7),
    SdkInitNotDone(11),
    SdkEnrollNotDone(12),
    ErrorLoadingConfig(17),
    AsiError(18),
    HardwareKeystoreNotPresent(20),
    AttestationFailed(24),
    DoLoginFailed(25),
    NullLoginAssertion(26),
    NullLoginCrypto(27),
    NullLoginResponse(28),
    NullLoginResponseBody(29),
    NullLoginResponseAuthStatus(30),
    NullSharedSecret(31),
    NullSessionKeys(32),
    FailedResponseVerification(33),
    FailedMacTagVerification(34),
    FailedAuthStatus(36),
    EmptyAuthStatus(37),
    GetSeedListFailure(49),
    CertificatePinningError(50),
    TransactionKeyDerivationFailed(51),
    KeyRotationNeeded(87),
    KeyRotationNotNeeded(88),
    KeyRotationSuccess(89),
    KeyRotationFailure(90),
    KeyRotationNullResponse(91),
    KeyRotationMissingParameter(99);

    companion object {
        /**
         * find matching enum instance by code number
         * @param code,  the code number to find the matched enum
         * @return KiCTCStatus
         */
        fun fromCode(code: Int): ThinClientPrepareStatus? {
            // Linear scan over entries; an unlisted code such as 35 yields null, and with
            // duplicate codes the first declared constant would win.
            return entries.find { it.code == code }
        }
    }
}
