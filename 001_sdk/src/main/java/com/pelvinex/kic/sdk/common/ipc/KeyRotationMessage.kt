package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 *  Carries the merchant server details, such as its public keys, to the VAC Server App for key rotation.
 */
@Parcelize
data class KeyRotationMessage(
    /**
     *  Server public key used for authentication
     */
    val serverAuthPub: String = "",
    /**
     *  Server public key used for encryption
     */
    val serverEncPub: String = "",
    /**
     * Server base URL
     */
    val serverBaseURL: String = "",
    /**
     * String in PEM format containing server trust chain
     */
    val serverCerts: String = "",
    /**
     *  Package name of the merchant app
     */
    val packageName: String = "",
    /**
     *  Key identifier
     */
    val kid: String = "",
    /**
     * VAC device identifier
     */
    val vacDeviceId: String = "",
    /**
     * Key rotation certificates as a [String]
     */
    val keyRotationCerts: String = "",
    /**
     * Signed payload
     */
    val signedPayload: String = ""

) : Parcelable {
    /**
     * Custom Parceler replaces the generated one, so the field order written here is the wire
     * format shared with the other app; both sides must agree on it.
     */
    companion object : Parceler<KeyRotationMessage> {
        /**
         [Parceler] Converts a key rotation message back from a [Parcel]
         @param parcel [Parcel]
         @receiver [KeyRotationMessage]
         @return [KeyRotationMessage]
         */
        override fun create(parcel: Parcel): KeyRotationMessage {
            // Reads must follow the exact order of write below; swapping two lines silently puts
            // each value in the other's field, since every field is a String.
            val svrPubAuth: String = parcel.readString() ?: ""
            val svrPubEnc: String = parcel.readString() ?: ""
            val svrBaseURL: String = parcel.readString() ?: ""
            val svrCerts: String = parcel.readString() ?: ""
            val packageName: String = parcel.readString() ?: ""
            val kid: String = parcel.readString() ?: ""
            val vacDeviceId: String = parcel.readString() ?: ""
            val keyRotationCerts: String = parcel.readString() ?: ""
            val signedPayload: String = parcel.readString() ?: ""
            return KeyRotationMessage(
                svrPubAuth, svrPubEnc, svrBaseURL,
                svrCerts, packageName, kid,
                vacDeviceId, keyRotationCerts,
                signedPayload
            )
        }

        /**
         [Parceler] Writes the key rotation message
         @param parcel [Parcel]
         @receiver [KeyRotationMessage]
         @param flags [Int] reserved
         */
        override fun KeyRotationMessage.write(parcel: Parcel, flags: Int) {
            // Adding a field means appending it at the end here and in create, or a reader on the
            // old layout misreads everything after it.
            with(parcel) {
                writeString(serverAuthPub)
                writeString(serverEncPub)
                writeString(serverBaseURL)
                writeString(serverCerts)
                writeString(packageName)
                writeString(kid)
                writeString(vacDeviceId)
                writeString(keyRotationCerts)
                writeString(signedPayload)
            }
        }
    }
}
