package com.assaabloy.mobilekeys.api.ble;

/**
 * Where a reader is from the phone, by the ranges of its opening types.
 */
public enum ReaderState {
    WITHIN_PROXIMITY_RANGE,
    WITHIN_SEAMLESS_RANGE,
    WITHIN_MOTION_RANGE,
    OUT_OF_RANGE
}
