/*
 * Carries a package name and a vacDeviceId between processes as a Parcelable, using a custom
 * Parceler that writes and reads both strings in one fixed order.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable

import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class UnenrollDeviceMessage(
    val packageName: String,
    val vacDeviceId: String
) : Parcelable {
    companion object : Parceler<UnenrollDeviceMessage> {
        override fun create(parcel: Parcel): UnenrollDeviceMessage {
            // A null string read from the parcel becomes "", so the result never holds null.
            return UnenrollDeviceMessage(
                parcel.readString() ?: "",
                parcel.readString() ?: ""
            )
        }

        override fun UnenrollDeviceMessage.write(parcel: Parcel, flags: Int) {
            // This order must match the reads in create, or the two fields swap.
            parcel.writeString(packageName)
            parcel.writeString(vacDeviceId)
        }
    }
}
