/*
 * Final outcomes of a transaction as singletons; toString and fromStatus convert between each
 * outcome and its name, so results can travel as plain strings.
 */
package com.pelvinex.kic.sdk.common.status

sealed class TransactionFinalStatus {
    object Abort: TransactionFinalStatus(){
        override fun toString(): String {
            return "Abort"
        }
    }
    object Approve: TransactionFinalStatus(){
        override fun toString(): String {
            return "Approve"
        }
    }

    object Decline: TransactionFinalStatus(){
        override fun toString(): String {
            return "Decline"
        }
    }

    object Failure: TransactionFinalStatus(){
        override fun toString(): String {
            return "Failure"
        }
    }

    object AltService: TransactionFinalStatus(){
        override fun toString(): String {
            return "AltService"
        }
    }

    companion object{
        /**
         * Any non-null text without an exact match, for example "approved", becomes Failure, so a
         * Failure result does not prove that the name "Failure" was received.
         */
        fun fromStatus(status:String?): TransactionFinalStatus?{
            return when(status){
                // Keeps an absent status distinct from a failed one: null in gives null out, never
                // Failure.
                null -> null
                "Approve"   -> Approve
                "Decline"  -> Decline
                "Abort"    -> Abort
                "Failure" -> Failure
                "AltService" -> AltService
                else -> Failure
            }
        }
    }
}
