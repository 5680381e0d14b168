/*
 * Carries an AboutMerchant over Android IPC as a Parcelable, with a custom Parceler that hands
 * both reading and writing to AboutMerchant's companion.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class TransactionConfigMessage(val aboutMerchant: AboutMerchant) : Parcelable {

  companion object : Parceler<TransactionConfigMessage> {
    override fun create(parcel: Parcel): TransactionConfigMessage {
      val aboutMerchant = AboutMerchant.create(parcel)
      return TransactionConfigMessage(aboutMerchant)
    }

    override fun TransactionConfigMessage.write(parcel: Parcel, flags: Int) {
      // The with scope exposes the companion's write extension, whose output must match what
      // AboutMerchant.create reads.
      with(AboutMerchant) { aboutMerchant.write(parcel, flags) }
    }
  }
}
