package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class TransactionConfigResponseMessage(
  val statusCode: Int? = null,
  val transactionConfig: TransactionConfig? = null,
  val extras: Map<String, String>? = null
) : Parcelable {

  /**
   * Fields are read in written order: status flag, status code, config flag, config, extras
   * count, then key/value pairs.
   */
  companion object : Parceler<TransactionConfigResponseMessage> {
    override fun create(parcel: Parcel): TransactionConfigResponseMessage {
      // A leading 0 marks an absent status code
      val statusCode = if (parcel.readInt() == 0) null else parcel.readInt()
      // A leading 0 marks an absent config
      val transactionConfig = if (parcel.readInt() == 0) null else TransactionConfig.create(parcel)
      // A size of -1 marks absent extras
      val size = parcel.readInt()
      val extras = if (size == -1) {
        null
      } else {
        // LinkedHashMap keeps the pairs in the order they were written.
        val map = LinkedHashMap<String, String>()
        for (i in 0 until size) {
          // Null strings come back as empty text, and a repeated key keeps its last value.
          val key = parcel.readString() ?: ""
          val value = parcel.readString() ?: ""
          map[key] = value
        }
        map
      }
      return TransactionConfigResponseMessage(statusCode, transactionConfig, extras)
    }

    override fun TransactionConfigResponseMessage.write(parcel: Parcel, flags: Int) {
      // A flag of 1 precedes a present code, so a real 0 code survives the round trip.
      if (statusCode == null) {
        parcel.writeInt(0)
      } else {
        parcel.writeInt(1)
        parcel.writeInt(statusCode)
      }
      parcel.writeInt(if (transactionConfig == null) 0 else 1)
      transactionConfig?.let { config ->
        with(TransactionConfig) { config.write(parcel, flags) }
      }
      if (extras == null) {
        parcel.writeInt(-1)
      } else {
        parcel.writeInt(extras.size)
        for ((key, value) in extras) {
          parcel.writeString(key)
          parcel.writeString(value)
        }
      }
    }
  }
}
