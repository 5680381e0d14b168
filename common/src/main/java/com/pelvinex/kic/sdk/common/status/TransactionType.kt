/*
 * Transaction kinds, each carrying the string name that from matches against.
 */
package com.pelvinex.kic.sdk.common.status

enum class TransactionType(@JvmField val value: String) {

    PAYMENT("Payment"),
    REFUND("Refund"),
    CASH("Cash"),
    MANUAL_CASH("ManualCash"),
    PAYMENT_WITH_CASHBACK("PaymentWithCashback"),
    ADMINISTRATIVE("Administrative"),
    VOID("Void"),

    DEFAULT("");

    companion object {
        fun from(value: String): TransactionType {
            // first throws NoSuchElementException when nothing matches, e.g. "payment" in lower
            // case.
            return TransactionType.values().first { it.value == value }
        }
    }


}
