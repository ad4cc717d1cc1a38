package com.assaabloy.mobilekeys.api.ble;

/**
 * How an opening ended, or why it could not start.
 */
public enum OpeningStatus {
    SUCCESS,
    REJECTED,
    READER_ANTI_PASSBACK,
    READER_FAILURE,
    TIMED_OUT,
    BUSY,
    BLUETOOTH_COMMUNICATION_FAILED,
    OUT_OF_RANGE,
    MOTION_NOT_SUPPORTED,
    TAP_NOT_SUPPORTED
}
