package com.pelvinex.kic.sdk.common.ipc

/**
 * Inter-process Communication (IPC) Messages [enum]
 * @property code [Int] code communicated over IPC
 */
enum class MESSAGE(val code: Int) {
    /**
     * Eligibility Check Request
     */
    ELIGIBILITY_CHECK(1000),

    /**
     * Eligibility Check Response
     */
    ELIGIBILITY_CHECK_RESPONSE(1001),

    /**
     * Initialize SDK Request
     */
    INITIALIZE_SDK(2000),

    /**
     * Initialize SDK Response
     */
    INITIALIZE_SDK_RESPONSE(2001),

    /**
     * Enroll Device
     */
    ENROLL_DEVICE(3000),

    /**
     * Enroll Device Response
     */
    ENROLL_DEVICE_RESPONSE(3001),

    /**
     * Starting Up SDK
     */
    START_UP_SDK(4000),

    /**
     * Response of Starting Up SDK
     */
    START_UP_SDK_RESPONSE(4001),

    /**
     * Starting Transaction
     */
    START_TRANSACTION(5000),

    /**
     * Response of Start Transaction
     */
    START_TRANSACTION_RESPONSE(5001),

    /**
     * Send Merchant Custom Information
     */
    SEND_MERCHANT_CUSTOM_INFO(6000),

    /**
     * Response of Send Merchant Custom Information
     */
    SEND_MERCHANT_CUSTOM_INFO_RESPONSE(6001),

    /**
     * Cancel Transaction Event
     */
    CANCEL_TRANSACTION(7000),

    /**
     * Response of Cancel Transaction
     */
    CANCEL_TRANSACTION_RESPONSE(7001),

    /**
     * Key Rotation Migration Flow
     */
    KEY_ROTATION_MIGRATION(8000),

    /**
     * Response of Key Rotation Migration Flow
     */
    KEY_ROTATION_MIGRATION_RESPONSE(8001),

    /**
     * Key Rotation Flow
     */
    KEY_ROTATION(8002),

    /**
     * Response of Key Rotation Flow
     */
    KEY_ROTATION_RESPONSE(8003),

    /**
     * Set Button Properties
     */
    SET_BUTTON_PROPERTIES(9000),

    /**
     * Cancel Pay By Link
     */
    CANCEL_PAY_BY_LINK(10000),

    /**
     * Cancel Pay By Link Response
     */
    CANCEL_PAY_BY_LINK_RESPONSE(10001),

    /**
     * Transaction Config
     */
    TRANSACTION_CONFIG(11000),

    /**
     * Transaction Config Response
     */
    TRANSACTION_CONFIG_RESPONSE(11001);

    /**
     * Runs once per constant as the enum initializes, so two constants sharing a code make loading
     * the class fail and stop a code from mapping to two messages over IPC. Request codes end in
     * 000 or 002 and their responses add 1, for example 8002 and 8003.
     */
    init {
        // uniqueMessageCodes must be initialized before the first constant is built; an enum's own
        // companion is not ready yet at that point.
        if (uniqueMessageCodes.contains(code))
            throw IllegalArgumentException("Duplicate in MESSAGE enum constants identified :: code: $code")
        uniqueMessageCodes.add(code)
    }
}
