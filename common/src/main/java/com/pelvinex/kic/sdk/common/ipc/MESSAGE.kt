/*
 * Assigns each inter-process message type a fixed integer code, requests mostly on round thousands
 * and responses one above. As each constant is created, its code is checked against
 * uniqueMessageCodes, so any new message needs an unused code.
 */
package com.pelvinex.kic.sdk.common.ipc

@Suppress("MemberVisibilityCanBePrivate")
enum class MESSAGE(val code: Int) {
    ELIGIBILITY_CHECK(1000),
    ELIGIBILITY_CHECK_RESPONSE(1001),
    INITIALIZE_SDK(2000),
    INITIALIZE_SDK_RESPONSE(2001),
    ENROLL_DEVICE(3000),
    ENROLL_DEVICE_RESPONSE(3001),
    START_UP_SDK(4000),
    START_UP_SDK_RESPONSE(4001),
    START_TRANSACTION(5000),
    START_TRANSACTION_RESPONSE(5001),
    SEND_MERCHANT_CUSTOM_INFO(6000),
    SEND_MERCHANT_CUSTOM_INFO_RESPONSE(6001),
    CANCEL_TRANSACTION(7000),
    CANCEL_TRANSACTION_RESPONSE(7001),

    KEY_ROTATION_MIGRATION(8000),

    KEY_ROTATION_MIGRATION_RESPONSE(8001),

    /**
     * Key rotation shares the 8000 block with its migration pair, taking 8002 and 8003.
     */
    KEY_ROTATION(8002),
    KEY_ROTATION_RESPONSE(8003),


    SET_BUTTON_PROPERTIES(9000),

    //Pay By Link
    CANCEL_PAY_BY_LINK(10000),
    CANCEL_PAY_BY_LINK_RESPONSE(10001),

    TRANSACTION_CONFIG(11000),
    TRANSACTION_CONFIG_RESPONSE(11001),

    //CLEAN MERCHANT APP'S DATA
    CLEAN_MERCHANT_APP_DATA(12000),
    CLEAN_APP_DATA_RESPONSE(12001),

    //KIC SDK VERSION
    KIC_SDK_VERSION(13000),
    KIC_SDK_VERSION_RESPONSE(13001),

    //CLOSE KERNEL
    CLOSE_KERNEL(14000),

    //VERSION CHECks
    VERSION_CHECK_RESPONSE(14001),

    PENDING_INTENT_RESPONSE(15001),

    PREPARE(16000),
    PREPARE_RESPONSE(16001),

    // FOREGROUND
    ENTER_FOREGROUND_SERVICE(17001),
    /**
     * The foreground codes step by one from 17001 rather than following the thousand-plus-one
     * pattern.
     */
    ENTER_FOREGROUND_SERVICE_RESPONSE(17002),
    EXIT_FOREGROUND_SERVICE(17003),
    EXIT_FOREGROUND_SERVICE_RESPONSE(17004),
    ;

    // Every constant must carry a code no other constant uses
    init {
        // The check runs before the add, so a second constant at 9000 fails require and MESSAGE
        // cannot initialize.
        require(!uniqueMessageCodes.contains(code)) { "Duplicate in MESSAGE enum constants identified :: code: $code" }
        uniqueMessageCodes.add(code)
    }
}
