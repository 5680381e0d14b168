/*
 * Lists unenroll outcomes, each with an integer code, and looks them up by code.
 */
package com.pelvinex.kic.sdk.common.status

enum class UnenrollDeviceStatus(override val code: Int) : KiCTCStatus {
  Failed(-1),

  Success(0),

  MissingPackageName(54),

  MissingVacDeviceId(55);

  companion object {
    /**
     * Unknown codes return null, not Failed.
     */
    fun fromCode(code: Int) = entries.firstOrNull { it.code == code }
  }
}
