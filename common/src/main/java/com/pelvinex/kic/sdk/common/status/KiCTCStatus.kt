/*
 * Shared contract for the status enums: each exposes its integer code.
 */
package com.pelvinex.kic.sdk.common.status

interface KiCTCStatus {
    val code: Int
}
