/*
 * Parcels a request message holding only an AboutMerchant, handing both writing and reading to
 * AboutMerchant's companion Parceler.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable

import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class KiCSdkVersionRequestMessage(
    val aboutMerchant: AboutMerchant
) : Parcelable {
    companion object : Parceler<KiCSdkVersionRequestMessage> {
        override fun KiCSdkVersionRequestMessage.write(parcel: Parcel, flags: Int) {
            // The scope exposes the companion's write extension, so the parcel layout is exactly
            // AboutMerchant's.
            with(AboutMerchant) {
                aboutMerchant.write(parcel, flags)
            }
        }

        override fun create(parcel: Parcel): KiCSdkVersionRequestMessage {
            return KiCSdkVersionRequestMessage(with(AboutMerchant) { create(parcel) })
        }
    }
}
