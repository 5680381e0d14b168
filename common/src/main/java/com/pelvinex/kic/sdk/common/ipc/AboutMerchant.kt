/*
 * Carries a process id, package name, state, device id, timestamp and SDK version across a Parcel
 * through a hand-written Parceler that writes and reads the six fields in one fixed order.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
class AboutMerchant(
    val pid: Int = -1,
    val packageName: String = "",
    val state: String = "",
    val vacDeviceId: String = "",
    val timestamp: Long = 0,
    val sdkVersion: String = "",
) : Parcelable {
    /**
     * Write and create must keep the same field order, because Parcel reads are positional.
     */
    companion object : Parceler<AboutMerchant> {

        override fun AboutMerchant.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(pid)
            parcel.writeString(packageName)
            parcel.writeString(state)
            parcel.writeString(vacDeviceId)
            parcel.writeLong(timestamp)
            parcel.writeString(sdkVersion)
        }

        override fun create(parcel: Parcel): AboutMerchant {
            val pid = parcel.readInt()
            // A null string read back becomes an empty string, matching the constructor defaults.
            val packageName = parcel.readString() ?: ""
            val state = parcel.readString() ?: ""
            val vacDeviceId = parcel.readString() ?: ""
            val appInstallTime = parcel.readLong()
            val sdkConnectorVersion = parcel.readString() ?: ""

            return AboutMerchant(pid, packageName, state, vacDeviceId, appInstallTime, sdkConnectorVersion)
        }
    }
}
