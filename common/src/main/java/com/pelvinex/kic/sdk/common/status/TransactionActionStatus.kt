/*
 * Three singleton states for a transaction callback. Each one's toString gives the exact text that
 * fromStatus parses back, so a state survives a round trip through a string.
 */
package com.pelvinex.kic.sdk.common.status

sealed class TransactionActionStatus {
    object OnProgress: TransactionActionStatus(){
        override fun toString(): String {
            return "Progress"
        }
    }
    object OnComplete: TransactionActionStatus(){
        override fun toString(): String {
            return "Complete"
        }
    }

    object OnFailure: TransactionActionStatus(){
        override fun toString(): String {
            return "Failure"
        }
    }

    companion object{
        /**
         * Matching is exact and case-sensitive; any other text, such as "progress", falls back to
         * OnFailure instead of raising an error.
         */
        fun fromStatus(status:String): TransactionActionStatus{
            return when(status){
                "Progress"   -> OnProgress
                "Complete"  -> OnComplete
                "Failure"    -> OnFailure
                else -> OnFailure
            }
        }
    }
}
