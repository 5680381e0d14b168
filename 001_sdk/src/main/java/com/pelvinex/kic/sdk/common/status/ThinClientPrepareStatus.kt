/*
 * Maps integer codes to statuses reported while preparing the thin client, from login and
 * verification checks to key rotation outcomes. fromCode turns a received code back into its
 * constant.
 */
package com.pelvinex.kic.sdk.common.status

enum class ThinClientPrepareStatus(val code: Int): KiCTCStatus {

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
    /**
     * Codes 87 to 91 form the key rotation group, ending with 91 for a null response.
     */
    KeyRotationNeeded(87),
    KeyRotationNotNeeded(88),
    KeyRotationSuccess(89),

    KeyRotationFailure(90),
    KeyRotationNullResponse(91);

    companion object{
        /**
         * Compares each constant's code in declaration order; a code that belongs to another enum,
         * such as 80, gives null.
         */
        fun fromCode(code: Int): ThinClientPrepareStatus?{
            values().forEach {
                if(it.code== code) return it
            }
            return null
        }
    }
}
