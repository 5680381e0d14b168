/*
 * Carries key-rotation data (server keys, certificates, URLs, identifiers and a signed payload)
 * across process boundaries as a Parcelable. Parcelize delegates to the companion Parceler, which
 * writes ten strings and then a nested AboutMerchant in a fixed order and reads them back in that
 * same order.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * Every property has a default, so KeyRotationMessage() can be built with no arguments. Because
 * the companion implements Parceler, Parcelize uses its create and write instead of generating its
 * own.
 */
@Parcelize
data class KeyRotationMessage(
    val serverAuthPub: String = "",
    val serverEncPub: String = "",
    val serverBaseURL: String = "",
    val serverCerts: String = "",
    val packageName: String = "",
    val kid: String = "",
    val vacDeviceId: String = "",
    val keyRotationCerts: String = "",
    val signedPayload: String = "",
    val serverNameSpace: String = "",
    val aboutMerchant: AboutMerchant = AboutMerchant()
) : Parcelable {

    // Missing strings in the parcel are read back as empty strings.
    companion object : Parceler<KeyRotationMessage> {
        /**
         * Parcels are positional, so each read here must match the write order in write below.
         */
        override fun create(parcel: Parcel): KeyRotationMessage {
            val serverAuthPub = parcel.readString() ?: ""
            val serverEncPub = parcel.readString() ?: ""
            val serverBaseURL = parcel.readString() ?: ""
            val serverCerts = parcel.readString() ?: ""
            val packageName = parcel.readString() ?: ""
            val kid = parcel.readString() ?: ""
            val vacDeviceId = parcel.readString() ?: ""
            val keyRotationCerts = parcel.readString() ?: ""
            val signedPayload = parcel.readString() ?: ""
            val serverNameSpace = parcel.readString() ?: ""
            // Reads the nested object only after the ten strings. It must consume exactly what
            // writeToParcel writes, or anything read after it would be misaligned.
            val aboutMerchant = AboutMerchant.create(parcel)
            return KeyRotationMessage(
                serverAuthPub,
                serverEncPub,
                serverBaseURL,
                serverCerts,
                packageName,
                kid,
                vacDeviceId,
                keyRotationCerts,
                signedPayload,
                serverNameSpace,
                aboutMerchant
            )
        }

        /**
         * Adding, removing or reordering a field here needs the same change in create.
         */
        override fun KeyRotationMessage.write(parcel: Parcel, flags: Int) {
            parcel.writeString(serverAuthPub)
            parcel.writeString(serverEncPub)
            parcel.writeString(serverBaseURL)
            parcel.writeString(serverCerts)
            parcel.writeString(packageName)
            parcel.writeString(kid)
            parcel.writeString(vacDeviceId)
            parcel.writeString(keyRotationCerts)
            parcel.writeString(signedPayload)
            parcel.writeString(serverNameSpace)
            // Passes the caller's flags on to the nested write.
            aboutMerchant.writeToParcel(parcel, flags)
        }
    }
}
