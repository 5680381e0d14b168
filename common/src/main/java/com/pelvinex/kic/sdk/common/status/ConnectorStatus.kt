package com.pelvinex.kic.sdk.common.status

/*+- 90-99 Connector-layer statuses */
enum class ConnectorStatus(override val code: Int):
    KiCTCStatus {
    BindingError(92), // error while binding
    ConnectorSendError(93), // cannot send to ThinClient
    KernelParseError(94), // cannot parse Kernel Message
    ConnectorParseError(95), // cannot parse Connector Message
    KernelAppNotInstalled(96), // ThinClient is not installed or valid responding app
    /**
     * Takes the last code in this group, so its fromCode maps 97 back to this entry.
     */
    PlayProtectOrVerifyAppDisabled(97);

    companion object{
        /**
         * Returns null for any code with no matching entry; the first entry whose code matches
         * wins.
         */
        fun fromCode(code: Int): ConnectorStatus?{
            values().forEach {
                if(it.code== code) return it
            }
            return null
        }
    }
}
