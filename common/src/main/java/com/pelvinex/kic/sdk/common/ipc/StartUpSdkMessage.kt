package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * Requests the payment application to start up.
 */
@Parcelize
data class StartUpSdkMessage(
    /**
     * Details about the merchant, see [AboutMerchant].
     */
    val aboutMerchant: AboutMerchant
) : Parcelable {

    /**
     * Writes and reads only the merchant details, so the parcel layout is exactly that of
     * AboutMerchant.
     */
    companion object : Parceler<StartUpSdkMessage> {
        override fun create(parcel: Parcel): StartUpSdkMessage = StartUpSdkMessage(
            AboutMerchant.create(parcel)
        )

        override fun StartUpSdkMessage.write(parcel: Parcel, flags: Int) =
            aboutMerchant.writeToParcel(parcel, flags)
    }
}
