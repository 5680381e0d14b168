/*
 * Parcelize-generated response holding a status code and an optional message.
 */
package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class SetForegroundServiceResponseMessage(val statusCode: Int, val statusMessage: String = "") : Parcelable
