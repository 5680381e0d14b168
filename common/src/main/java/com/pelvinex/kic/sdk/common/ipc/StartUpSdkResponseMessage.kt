/*
 * Carries the optional status code returned for a start-up request, parcelled by hand as a
 * presence flag followed by the value.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * @property statusCode The status code of starting up the payment application, or null if absent.
 */
@Parcelize
data class StartUpSdkResponseMessage(
    val statusCode: Int? = null
) : Parcelable {

    companion object : Parceler<StartUpSdkResponseMessage> {
        /**
         * A nonzero flag means the code follows, so flag 1 then 5 gives 5, while flag 0 gives null
         * and reads nothing more.
         */
        override fun create(parcel: Parcel): StartUpSdkResponseMessage = StartUpSdkResponseMessage(
            parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() }
        )

        override fun StartUpSdkResponseMessage.write(parcel: Parcel, flags: Int) {
            if (statusCode == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(statusCode)
            }
        }
    }
}
