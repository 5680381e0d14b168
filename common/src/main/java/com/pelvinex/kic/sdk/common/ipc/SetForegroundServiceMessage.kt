/*
 * Wraps one AboutMerchant for the foreground service request, and its Parceler uses
 * AboutMerchant's own writeToParcel and create, so the parcel holds only that object.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable

import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class SetForegroundServiceMessage(val aboutMerchant: AboutMerchant): Parcelable {
    companion object: Parceler<SetForegroundServiceMessage> {
        override fun SetForegroundServiceMessage.write(parcel: Parcel, flags: Int) {
            // create reads the parcel back with AboutMerchant.create, so both sides must use the
            // same layout.
            aboutMerchant.writeToParcel(parcel, flags)
        }

        override fun create(parcel: Parcel): SetForegroundServiceMessage = SetForegroundServiceMessage(aboutMerchant = AboutMerchant.create(parcel))
    }
}
