/*
 * Wraps one AboutMerchant for the prepare request, and its Parceler writes and reads only that
 * field through AboutMerchant's companion, so the parcel layout is exactly AboutMerchant's.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable

import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class PrepareRequestMessage(val aboutMerchant: AboutMerchant) : Parcelable {
    companion object : Parceler<PrepareRequestMessage> {
        override fun PrepareRequestMessage.write(parcel: Parcel, flags: Int) {
            // with(AboutMerchant) puts the companion in scope so its write extension and create
            // resolve there.
            with(AboutMerchant) { aboutMerchant.write(parcel, flags) }
        }

        override fun create(parcel: Parcel): PrepareRequestMessage = PrepareRequestMessage(
            aboutMerchant = with(AboutMerchant) { create(parcel) }
        )
    }
}
